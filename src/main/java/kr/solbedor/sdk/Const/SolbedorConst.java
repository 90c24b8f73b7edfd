package kr.solbedor.sdk.Const;

/**
 * Build constants of the SDK.
 */
public class SolbedorConst {

	/**
	 * true selects the test ad server and shows error toasts and log lines.
	 */
	public static final boolean DEBUG = false;
}
