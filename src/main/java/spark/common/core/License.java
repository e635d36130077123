package spark.common.core;

/**
 * The licence named by the manifest meta-data "spark.licenseKey", checked by Controller.onCreate.
 * These sources hold no key format (no layout, signature scheme or public key), so no key can be
 * checked here: getLicense refuses every key, and a start always ends in the startup error alert.
 */
public class License {

	public License() {
	}

	/**
	 * Reads and checks a licence key.
	 *
	 * @param key the key from the manifest
	 * @return always false, since no key format is known
	 */
	public boolean getLicense(String key) {
		return false;
	}

	/** No key is ever accepted, so no licence is an enterprise one. */
	public boolean isEnterpriseLicense() {
		return false;
	}

	/** No key is ever accepted, so no package is licensed. */
	public String getAppPackageName() {
		return null;
	}

	/** The licence's end date in "yyyy-MM-dd"; none, since no key is ever accepted. */
	public String getTimeLimit() {
		return null;
	}
}
