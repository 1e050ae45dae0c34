// Stand-in for the engagement SDK's app status type (obfuscated name kept): what MoEHelper.h reports.
package g.g.b.i0;

public enum a {
	INSTALL,
	UPDATE
}
