/*
 * Abstract activity base that implements MessageCallbacks and the permission-result hook with
 * empty bodies, so subclasses override only what they need.
 */
package app.base

import androidx.appcompat.app.AppCompatActivity
import app.callbacks.MessageCallbacks

abstract class BaseActivity : AppCompatActivity(), MessageCallbacks {

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {
    }

    override fun onError(exception: String?) {
    }

    override fun onMessage(data: String?) {
    }
}
