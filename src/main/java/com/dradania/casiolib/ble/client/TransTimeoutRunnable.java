/*
 * Runs when a transfer's scheduled timeout fires and, according to the TimeOutType passed to
 * startDataTransfer, writes abort command 3 or end command 4 to the server; NONE only logs.
 */
package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.util.Log;

/**
 * 転送のタイムアウト処理.<br>
 */
class TransTimeoutRunnable implements Runnable {
	final ConvoyDataReceiveServer server;
	final ConvoyDataReceiveServer.TimeOutType timeOutType;

	TransTimeoutRunnable(final ConvoyDataReceiveServer aServer, final ConvoyDataReceiveServer.TimeOutType aTimeOutType) {
		server = aServer;
		timeOutType = aTimeOutType;
	}

	@Override
	public void run() {
		Log.w(Log.Tag.BLUETOOTH, "ConvoyDataReceiveServer trans timeout.");

		if (timeOutType == ConvoyDataReceiveServer.TimeOutType.ABORT) {
			server.requestWriteWFSDataRequestSP((byte) 3);
		} else if (timeOutType == ConvoyDataReceiveServer.TimeOutType.END) {
			server.requestWriteWFSDataRequestSP((byte) 4);
		}
	}
}
