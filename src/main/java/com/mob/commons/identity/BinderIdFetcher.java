/*
 * Works out an identifier for the host package by calling a bound service over a binder, passing
 * the package name and a hex digest of the package's first signing certificate. createBindIntent
 * names the component and action to bind to, and buildResult sends the binder through the private
 * fetch method with a fixed method string. The digest is cached in signatureHash once it has been
 * computed. isSupported waits up to 200 ms for package info about one named package and reports
 * whether its version code is at least 1.
 */
package com.mob.commons.identity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.commons.StringCodec;
import com.mob.tools.PackageInfoReader;
import com.mob.tools.utils.DH;

import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BinderIdFetcher extends IdProviderBase {
	/**
	 * Hex digest of the first signing certificate; it stays empty until a lookup succeeds, so a
	 * failed lookup is tried again on the next call.
	 */
	private String signatureHash;

	public BinderIdFetcher(Context context) {
		super(context);
	}

	private final String fetchIdFromBinder(IBinder binder, String method) {
		if (TextUtils.isEmpty(signatureHash)) {
			// The do/while(false) lets break jump straight to the binder query when no signatures
			// are found, so signatureHash may still be null when it is passed on.
			do {
				try {
					Signature[] signatures = null;
					final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
					// 64 requests the package's signatures
					DH.requester(MobSDK.getContext()).getMpfo(packageName, 64).request(new DH.DHResponder() {
						@Override
						public void onResponse(DH.DHResponse res) {
							Object mpfo = res.getMpfo();
							// Boolean.FALSE marks a missing result, because
							// LinkedBlockingQueue.offer throws on null.
							queue.offer(mpfo != null ? res.getMpfo() : Boolean.FALSE);
						}
					});
					// Waits at most 300 ms. Only a Boolean counts as absent here; a timeout
					// returns null, and that null is still passed to getSignatures.
					Object pkgInfo = queue.poll(300, TimeUnit.MILLISECONDS);
					if (!(pkgInfo instanceof Boolean)) {
						signatures = PackageInfoReader.getSignatures(pkgInfo, packageName);
					}
					if (signatures == null || signatures.length <= 0) {
						break;
					}
					byte[] certData = signatures[0].toByteArray();
					MessageDigest md = MessageDigest.getInstance(StringCodec.decode("004'glhlgnjh"));
					if (md != null) {
						byte[] digest = md.digest(certData);
						// lowercase hex, two digits per byte
						StringBuilder hex = new StringBuilder();
						for (byte b : digest) {
							// Adding 0x100 forces a three-digit hex string, so substring(1, 3)
							// keeps the leading zero: byte 0x0A gives "10a" and then "0a", and
							// byte -1 masks to 0xFF, giving "1ff" and then "ff".
							hex.append(Integer.toHexString(0x0100 + (b & 0x00FF)).substring(1, 3));
						}
						signatureHash = hex.toString();
					}
				} catch (Throwable t) {
				}
			} while (false);
		}

		// method goes in both as queryBinder's first argument and again as the last trailing
		// argument.
		return queryBinder(method, binder, StringCodec.decode("025eWgffhhfBjhOfmVkflZhfgfOlhg@fkfehfgkin2lhgYgkhm"), 1, packageName, signatureHash, method);
	}

	@Override
	protected Intent createBindIntent() {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(StringCodec.decode("017e3gffhhfCjhDfm_kfl%hfgf:lhg+fkfe")
				, StringCodec.decode("033eHgffhhfAjhLfm^kfl%hfgf-lhgBfkfehfgkfe;hgkHfkghfmglWhAflfffkBeh")));
		intent.setAction(StringCodec.decode("040fekMfkgf2g)hfAeFgffhhf+jh2fmNkflXhfgfNlhgKfkfehfinimiigjfjgkhmfjgliiijikgkilii"));
		return intent;
	}

	@Override
	public synchronized boolean isSupported() {
		// The responder counts down in a finally block, so the wait ends as soon as a response
		// arrives, even if getMpfo throws.
		CountDownLatch gate = new CountDownLatch(1);
		final Object[] holder = new Object[1];
		DH.requester(MobSDK.getContext()).getMpfo(StringCodec.decode("017e6gffhhf.jh1fmIkfl?hfgf%lhg)fkfe"), 0).request(new DH.DHResponder() {
			@Override
			public void onResponse(DH.DHResponse response) {
				try {
					holder[0] = response.getMpfo();
				} finally {
					gate.countDown();
				}
			}
		});

		try {
			// The await result is ignored; if no response comes in time, holder[0] stays null,
			// versionCode stays 0, and the method returns false.
			gate.await(200, TimeUnit.MILLISECONDS);
			long versionCode = 0;
			if (holder[0] != null) {
				// PackageInfo.getLongVersionCode is available from API 28; older releases use the
				// int version code.
				if (Build.VERSION.SDK_INT >= 28) {
					versionCode = PackageInfoReader.getLongVersionCode(holder[0], packageName);
				} else {
					versionCode = PackageInfoReader.getVersionCode(holder[0], packageName);
				}
			}

			return versionCode >= 1;
		} catch (Throwable e) {
			return false;
		}
	}

	@Override
	public IdResult buildResult(IBinder binder) {
		IdResult result = new IdResult();
		result.id = fetchIdFromBinder(binder, StringCodec.decode("004Yingigkhm"));
		return result;
	}
}
