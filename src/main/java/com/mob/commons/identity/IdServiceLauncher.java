/*
 * Gets an identifier by first starting a service named by encoded strings, with the host package
 * name and a boolean flag in its extras, and then returning an intent that binds to a second
 * service. Once bound, buildResult queries the binder with a transaction code of 3. It then marks
 * the result unavailable only if a package-info request answers within 120 ms with no info.
 */
package com.mob.commons.identity;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mob.commons.TextCodec;
import com.mob.tools.MobLog;
import com.mob.tools.utils.DH;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IdServiceLauncher extends IdProviderBase {
	public IdServiceLauncher(Context context) {
		super(context);
	}

	/**
	 * Failures are only logged, so binding still goes ahead when the start is refused or throws.
	 */
	private void startIdService() {
		try {
			Intent intent = new Intent();
			intent.setClassName(TextCodec.decode("012bNdcceeccecbchcbecceegMc"), TextCodec.decode("033bLdcceeccecbchcbecceeg2c+eceg6e3ciccch>beLecgbegTc_hb?f;di3eUciccch?be"));
			intent.setAction(TextCodec.decode("032bBdcceecedcf-dUecceegTc%ec*cbh%chdc9dTecegThc:ciJhMeceg2e+ciccchUbe"));
			intent.putExtra(TextCodec.decode("025b<dcceecedcf)dUecceegZc3ec$ic;ci5c>ceecNiIckdd@dcMceHe"), packageName);
			intent.putExtra(TextCodec.decode("026b!dcceecedcf^dUecceeg[c@ecXic'ciQcKceeccicfFd9ch'd[eg=eh"), true);
			if (context.startService(intent) != null) {
				return;
			}
		} catch (Throwable t) {
			MobLog.getInstance().d(t);
		}

	}

	@Override
	protected Intent createBindIntent() {
		// The service start runs as a side effect each time this bind intent is built.
		startIdService();
		Intent intent = new Intent();
		intent.setClassName(TextCodec.decode("012b@dcceeccecbchcbecceeg5c"), TextCodec.decode("033b-dcceeccecbchcbecceeg%c[ecegOe ciccch be9ecgbeg@c8dhcbdi:eVciccchAbe"));
		intent.setAction(TextCodec.decode("033b?dcceecedcfOdRecceegZcDec+cbh'chdc$dZecedch<d7cb[h,dceceg^e]ciccchMbe"));
		intent.putExtra(TextCodec.decode("025b<dcceecedcfId.ecceeg$c1ec@ic%ci8c]ceec'iBckddDdc$ceEe"), packageName);
		return intent;
	}

	@Override
	protected IdResult buildResult(IBinder binder) {
		IdResult result = new IdResult();
		// Starts as true, so a timeout or an exception during the check below leaves the result
		// marked available.
		result.available = true;

		result.id = queryBinder(TextCodec.decode("004Udc,cRchcb"), binder, TextCodec.decode("026bUdcceecedcf(dXec<f'chedecgbeg cZdhcbdh*dhe;cide4cbe"), 3);

		// availability follows whether the package info can be read
		final LinkedBlockingQueue<Boolean> queue = new LinkedBlockingQueue<>();
		DH.requester(context).getMpfo(TextCodec.decode("012b:dcceeccecbchcbecceeg$c"), 0).request(new DH.DHResponder() {
			@Override
			public void onResponse(DH.DHResponse res) {
				boolean tst = res.getMpfo() == null ? false : true;
				queue.offer(tst);
			}
		});
		try {
			// Returns null if nothing arrives within 120 ms, which keeps the default of true.
			Boolean mobid = queue.poll(120, TimeUnit.MILLISECONDS);
			if (mobid != null) {
				result.available = mobid;
			}
		} catch (Throwable ignored) {

		}
		return result;
	}
}
