/*
 * Builds and hands out one shared PrironoSystem for the app, and rewrites the prirono/setup.xml
 * config in the app's files directory. create first rewrites the log section of setup.xml and
 * hashes the app's first signing certificate. It then either connects to a host:port named by the
 * config's ExternalOSA attribute, or builds a system whose launcher starts and binds the local
 * streaming service through PrironoServiceStartStop. A port reported before the system is assigned
 * is parked in static fields and applied at the end of create. terminate closes the system and
 * clears the shared fields, so a later create builds a fresh one.
 */
package com.prirono.android.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.prirono.android.service.OctoInstaller;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import prirono.client.ProtocolConstants;
import prirono.collections.util.HashMap;
import prirono.osa2.Problem;
import prirono.osa2.android.AndroidPrironoCreator;
import prirono.osa2.android.AndroidProblem;
import prirono.osa2.android.PrironoSystem;
import prirono.osa2.listeners.Connector;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.p.android.OctoLogMessageReceiver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide holder for one PrironoSystem. Every field is static, so all callers share the
 * same system, port and log setting.
 */
public class OctoStatic {
	private static String LOGTAG = "OctoService";
	private static String ip;
	private static int port;
	/**
	 * Set when a port arrives while os is still null, since the launcher may report during create
	 * before its result is assigned; ip and port hold that value until create applies it.
	 */
	private static boolean shouldSetPortOnExit;
	/**
	 * Once non-null, create returns it unchanged; only terminate's close callback resets it.
	 */
	private static PrironoSystem os = null;
	private static PrironoServiceStartStop serviceHandler = null;
	/**
	 * Base64 of the SHA digest of the first signing certificate, recomputed on every create call
	 * and passed to AndroidPrironoCreator.create.
	 */
	private static String appHash;
	/**
	 * Read once by create for file logging and the system flags, but read on every message by the
	 * logcat logger, so a later enableLog call changes logcat output only.
	 */
	private static boolean enableLogs = false;

	private OctoStatic() {
	}

	public static PrironoSystem create(final Context ctx, final ProblemListener problemListener, final PrironoPortListener portListener) {
		Log.d(LOGTAG, "This is android-sdk (dalvik,osa) 1703160@v334 (v334)");

		// This runs before getExternalPrironoSystem reads setup.xml, and it creates that file if
		// it is absent. It uses the current enableLogs, so enableLog must be called before create
		// for file logging to change.
		enableLogging(ctx, enableLogs);

		OctoLogMessageReceiver logcatLogger = new OctoLogMessageReceiver() {
			@Override
			public void log(String logTag, String msg) {
				if (enableLogs) Log.d(logTag, msg);
			}
		};

		// If the package lookup fails, an empty byte array is hashed instead, so appHash is still
		// filled rather than left null.
		byte[] appSig;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature sig = pi.signatures[0];
			appSig = sig.toByteArray();
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOGTAG, "Failed to get appsignature " + e.getMessage());
			appSig = new byte[0];
		}
		try {
			// "SHA" is the standard JCA alias for SHA-1: a 20-byte digest that Base64 without line
			// breaks turns into 28 characters.
			MessageDigest md = MessageDigest.getInstance("SHA");
			byte[] digest = md.digest(appSig);
			appHash = new String(Base64.encode(digest, Base64.NO_WRAP));
		} catch (NoSuchAlgorithmException e) {
			Log.e(LOGTAG, "Failed to get digest " + e.getMessage());
			appHash = "";
		}

		if (enableLogs) Log.e(LOGTAG, "New app id is " + appHash);

		// appHash is refreshed even when a system already exists, but the existing system is
		// returned untouched.
		if (os == null) {
			// Forwards each port to the caller's listener, and stores it for create when the
			// system is not yet assigned.
			PrironoPortListener privatePortListener = new PrironoPortListener() {
				@Override
				public void onPortBound(String ip, int port) {
					if (os != null) {
						AndroidPrironoCreator.setPort(os, ip, port);
					} else {
						shouldSetPortOnExit = true;
						OctoStatic.ip = ip;
						OctoStatic.port = port;
					}
					if (portListener != null) portListener.onPortBound(ip, port);
				}
			};

			// The external path takes priority whenever setup.xml names a usable ExternalOSA; only
			// a null result falls back to the local service.
			PrironoSystem nos = getExternalPrironoSystem(ctx, privatePortListener, problemListener);
			if (nos != null) {
				os = nos;
				if (enableLogs) Log.d(LOGTAG, "Creating new Prirono System");
			} else {
				// The handler is both the launcher and the source of the close Runnable, which
				// unbinds the service when the system closes.
				serviceHandler = new PrironoServiceStartStop(ctx, problemListener, privatePortListener, enableLogs, logcatLogger);
				HashMap systemProperties = getAndroidSystemProperties(ctx);
				os = AndroidPrironoCreator.create(serviceHandler, serviceHandler.arClosePrironoService(), systemProperties, problemListener, enableLogs, appHash);
			}
			// Applies a port that arrived during creation; the flag is cleared even when os stayed
			// null, so that port is then not applied.
			if (shouldSetPortOnExit) {
				if (os != null) AndroidPrironoCreator.setPort(os, ip, port);
				shouldSetPortOnExit = false;
			}
		}
		return os;
	}

	public static Problem generateMediaPlayerProblem(int what, int extra) {
		return AndroidProblem.mediaPlayerError(what, extra);
	}

	/**
	 * When no system exists, nothing happens and runOnFinish is never run. Otherwise the fields
	 * are cleared only inside the close callback, so a create call made before it fires still
	 * returns the closing system.
	 */
	public static void terminate(final Runnable runOnFinish) {
		if (os != null) {
			AndroidPrironoCreator.close(os, new Runnable() {
				@Override
				public void run() {
					os = null;
					serviceHandler = null;
					if (runOnFinish != null) runOnFinish.run();
				}
			});
		}
	}

	public static void enableLog(boolean logging) {
		enableLogs = logging;
	}

	/**
	 * Collects Build fields as string properties for the system; on SDK 19 and above it adds
	 * whether an AVC decoder supports adaptive playback.
	 */
	private static HashMap getAndroidSystemProperties(Context ctx) {
		HashMap properties = new HashMap();
		properties.put("devicetype", Build.BRAND);
		properties.put("androiddevice", Build.DEVICE);
		properties.put("androiddisplay", Build.DISPLAY);
		properties.put("androidfingerprint", Build.FINGERPRINT);
		properties.put("androidhardware", Build.HARDWARE);
		properties.put("androidid", Build.ID);
		properties.put("androidmanufacturer", Build.MANUFACTURER);
		properties.put("androidmodel", Build.MODEL);
		properties.put("androidproduct", Build.PRODUCT);
		properties.put("androidtags", Build.TAGS);
		properties.put("androidrelease", Build.VERSION.RELEASE);
		if (Build.VERSION.SDK_INT >= 19) properties.put("androidsmoothabr", "" + supportsSmoothSwitch());

		// Falls back to "unknown" when the property is absent or its lookup throws
		// IllegalArgumentException.
		properties.put("androidsystem.ro.board.platform", getSystemProp(ctx, "ro.board.platform", "unknown"));

		// The HMAC value is computed only for this debug log line and is not stored in the
		// properties.
		if (enableLogs) Log.d(LOGTAG, "Oldstyle VVALUE is " + calcObfuscatedAppHash(ctx, ProtocolConstants.PM_OPEN_APP_VALIDATE_SECRET));
		return properties;
	}

	private static String getSystemProp(Context ctx, String prop, String defaultvalue) {
		String result = null;
		try {
			result = SystemPropertiesReflection.get(ctx, prop);
		} catch (IllegalArgumentException e) {
			Log.e(LOGTAG, "Failed to get prop: " + prop);
		}
		return result == null ? defaultvalue : result;
	}

	/**
	 * Returns an HMAC-SHA1, keyed by secret, over a random salt plus the Base64 signature hash,
	 * wrapped in random filler bytes and Base64 encoded. It returns an empty string when the
	 * package info, SHA, HmacSHA1 or the key is unavailable. java.util.Random supplies the salt
	 * and filler, so each call gives a different result.
	 */
	private static String calcObfuscatedAppHash(Context ctx, byte[] secret) {
		Random rand = new Random();

		PackageInfo pi;
		try {
			pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException e1) {
			return "";
		}
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA1");
		} catch (NoSuchAlgorithmException e2) {
			return "";
		}
		SecretKeySpec keyspec;
		try {
			keyspec = new SecretKeySpec(secret, "HmacSHA1");
			mac.init(keyspec);
		} catch (InvalidKeyException e1) {
			return "";
		}

		Signature sig = pi.signatures[0];
		byte[] digest = md.digest(sig.toByteArray());
		byte[] valueString = Base64.encode(digest, Base64.NO_WRAP);

		Log.e(LOGTAG, "Old app id is " + new String(valueString));

		// The salt is as long as the SHA digest, 20 bytes, and goes into the HMAC before the
		// Base64 hash.
		byte[] salt = new byte[digest.length];
		rand.nextBytes(salt);
		mac.update(salt);
		mac.update(valueString);
		byte[] finalDigest = mac.doFinal();

		// offsetByte is 0..255 and offset = ((offsetByte / 8) % 4) + 1 is 1..4; for example 77 / 8
		// = 9, 9 % 4 = 1, so offset is 2. pad is 1..3. addLen covers one lead byte, pad bytes and
		// two fillers of offset bytes each, e.g. 1 + 2 + 2*2 = 7.
		int offsetByte = rand.nextInt(256);
		int offset = ((offsetByte / 8) % 4) + 1;
		byte pad = (byte) (rand.nextInt(3) + 1);
		int addLen = 1 + pad + 2 * offset;
		byte[] randomBytes = new byte[addLen];
		rand.nextBytes(randomBytes);

		// Layout: lead random byte, offsetByte, pad random bytes, salt, offset random bytes, the
		// 20-byte HMAC, offset random bytes. With pad 2 and offset 2 that is 1+1+2+20+2+20+2 = 48,
		// matching 20*2 + 7 + 1 = 48; the extra 1 is the offsetByte slot.
		int wrapperLen = digest.length * 2 + addLen + 1;
		byte[] finalString = new byte[wrapperLen];

		finalString[0] = randomBytes[0];
		finalString[1] = (byte) offsetByte;
		System.arraycopy(randomBytes, 1, finalString, 2, pad);
		System.arraycopy(salt, 0, finalString, 2 + pad, salt.length);
		System.arraycopy(randomBytes, 1 + pad, finalString, 2 + pad + salt.length, offset);
		System.arraycopy(finalDigest, 0, finalString, 2 + pad + salt.length + offset, finalDigest.length);
		System.arraycopy(randomBytes, 1 + pad + offset, finalString, 2 + pad + salt.length + offset + finalDigest.length, offset);
		return Base64.encodeToString(finalString, Base64.NO_WRAP);

	}

	/**
	 * Returns null when setup.xml is missing, has no config element or no ExternalOSA attribute,
	 * or when that value has nothing after its first colon. Otherwise it builds a system whose
	 * launcher connects straight to the parsed host and port.
	 */
	private static PrironoSystem getExternalPrironoSystem(final Context ctx, final PrironoPortListener portListener, final ProblemListener problemListener) {
		File prironoDir = new File(ctx.getFilesDir(), "prirono");
		File xmlFile = new File(prironoDir, "setup.xml");
		if (!xmlFile.exists()) {
			Log.w(LOGTAG, "First SUA start? Could not open: " + xmlFile.getAbsolutePath());
			return null;
		}
		Document doc = OctoInstaller.readXML(new File(prironoDir, "setup.xml"));
		if (doc != null) {
			Node e = doc.getElementsByTagName("config").item(0);
			if (e != null) {
				Node n = e.getAttributes().getNamedItem("ExternalOSA");
				if (n != null) {
					if (n != null && n.getNodeValue() != null) {
						String extOSA = n.getNodeValue();
						Log.d(LOGTAG, "External OSA :" + extOSA);

						if (extOSA.contains(":") && extOSA.indexOf(':') < extOSA.length() - 1) {
							// Everything after the first colon must parse as an integer:
							// "host:8080" gives IP "host" and port 8080. A non-numeric port throws
							// NumberFormatException out of create.
							final int port = Integer.parseInt(extOSA.substring(extOSA.indexOf(':') + 1));
							final String IP = extOSA.substring(0, extOSA.indexOf(':'));
							Log.d(LOGTAG, "IP: " + IP + " Port: " + port);
							HashMap systemProperties = getAndroidSystemProperties(ctx);
							// No close action is passed here, unlike the local service path.
							return AndroidPrironoCreator.create(new PrironoLauncher() {
								public void launchPrironoClient(Connector c) {
									Log.d(LOGTAG, "launchPrironoClient called");
									c.connect(IP, port);
									if (portListener != null) {
										portListener.onPortBound(IP, port);
									}
								}
							}, null, systemProperties, problemListener, enableLogs, appHash);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Scans every decoder. The last one listing video/avc, compared case-insensitively, decides
	 * the result, so an earlier decoder with adaptive playback is ignored if a later one lacks it.
	 */
	@TargetApi(19)
	private static boolean supportsSmoothSwitch() {
		final String MIME_TYPE = "video/avc";

		MediaCodecInfo.CodecCapabilities codecCapabilities = null;

		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) continue;

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(MIME_TYPE)) codecCapabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
			}
		}

		if (codecCapabilities == null) return false;
		return codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);

	}

	/**
	 * Removes every log element under the root and, when enabled, adds one file-log element
	 * pointing at the app's external files directory, then saves the document. A new file gets
	 * only a config root. Any exception, including a null external files directory, is printed and
	 * yields false, which create ignores.
	 */
	private static boolean enableLogging(Context ctx, boolean enable) {
		try {
			if (!new File(ctx.getFilesDir(), "prirono").exists()) {
				new File(ctx.getFilesDir(), "prirono").mkdirs();
			}

			File f = new File(ctx.getFilesDir(), "prirono/setup.xml");
			Document xml = null;
			if (!f.exists()) {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				xml = documentBuilder.newDocument();
				Element root = xml.createElement("config");
				xml.appendChild(root);
			} else {
				xml = OctoInstaller.readXML(f);
			}

			NodeList logs = xml.getDocumentElement().getElementsByTagName("log");
			// Walks backwards because getElementsByTagName returns a live NodeList that shrinks as
			// nodes are removed.
			for (int i = logs.getLength() - 1; i >= 0; i--) {
				Node n = logs.item(i);
				n.getParentNode().removeChild(n);
			}

			if (enable) {
				Element log = xml.createElement("log");
				log.setAttribute("type", "Normal");
				Element file = xml.createElement("file");
				file.setAttribute("enabled", "true");
				file.setAttribute("logpath", ctx.getExternalFilesDir(null).getAbsolutePath());
				log.appendChild(file);

				xml.getDocumentElement().appendChild(log);
				Log.w(LOGTAG, "Writing of log files to: " + ctx.getExternalFilesDir(null).getAbsolutePath());

			} else {
				Log.d(LOGTAG, "File logging disabled.");
			}

			OctoInstaller.writeXML(xml, f);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
