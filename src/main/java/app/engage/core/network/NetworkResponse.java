/*
 * Filled by DeviceRequest; body is "" when the server sent no readable stream.
 */
package app.engage.core.network;

/**
 * The status code and body of an answer from the engagement server.
 */
public class NetworkResponse {
    public int statusCode;
    public String body;

    public NetworkResponse(int statusCode, String body){
        this.statusCode = statusCode;
        this.body = body;
    }
}
