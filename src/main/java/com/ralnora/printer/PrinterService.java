package com.ralnora.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/**
 * Printer service for holding a thread to a printer. Clients/users of printers need to first bind to this service, and then call the
 * setConnection method with the appropriate parameters in order to start communicating with a printer.
 * 
 */
public class PrinterService extends Service {
	private static final int HONEYCOMB = 11;
	private PrinterTask printerTask;
	private IBinder binder = new PrinterServiceBinder();

	/**
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Stops the printer task once all clients have unbound; returning false means onRebind is
		// not called.
		stop();

		return false;
	}

	public void setConnection(final PrinterConnection connection, final PrinterConnection.OpenConnectionListener listener) {
		// A null connection does nothing and the listener is never called back.
		if (connection != null) {
			connection.open(new PrinterConnection.OpenConnectionListener() {
				public void onConnectionSuccess() {
					// Any earlier task is cancelled first so only one task works with a
					// connection.
					stop();

					printerTask = new PrinterTask(PrinterService.this.getApplicationContext(), connection);

					printerTask.execute();

					// Called only after the new task exists, so commands sent from the callback
					// reach it. listener must not be null.
					listener.onConnectionSuccess();
				}

				public void onConnectionFailed() {
					listener.onConnectionFailed();
				}
			});
		}
	}

	/**
	 * Send a printer command to the printer thread that is bound to this service. Duplicate commands <b>WILL</>be added to the queue to be sent to the printer.
	 * 
	 * @param request
	 *            A printer command to send to the printer
	 * @param allowDuplicates
	 *            true to allow adding a duplicate command to the queue
	 */
	public void sendCommand(PrinterCommand request, boolean allowDuplicates) {
		// Until a connection has opened there is no task and commands are dropped.
		if (printerTask != null) {
			printerTask.sendRequest(request, allowDuplicates);
		}
	}

	/**
	 * Send a printer command to the printer thread that is bound to this service. Duplicate commands <b>WILL NOT </>be added to the queue if a command with the same values already exists.
	 * 
	 * @param request
	 *            A printer command to send to the printer
	 */
	public void sendCommand(PrinterCommand request) {
		if (printerTask != null) {
			printerTask.sendRequest(request);
		}
	}

	/**
	 * Send a list of printer commands to the printer thread that is bound to this service. Duplicate commands <b>WILL NOT </>be added to the queue if a command with the same value already exists.
	 * 
	 * @param requests
	 *            A list containing more than one printer command to send to the printer
	 */
	public void sendCommands(List<PrinterCommand> requests) {
		if (printerTask != null) {
			printerTask.sendRequests(requests);
		}
	}

	/**
	 * Stop the thread that holds a connected printer
	 */
	public void stop() {
		if (printerTask != null) {
			// cancel(true) interrupts the task's thread; the field is kept, so isRunning then
			// reports false.
			printerTask.cancel(true);
		}
	}

	/**
	 * @return True if the printer task is running
	 */
	public boolean isRunning() {
		boolean bRetVal = false;
		if (printerTask != null) {
			// Only cancellation is checked, not whether the task has finished.
			if (!printerTask.isCancelled()) {
				bRetVal = true;
			}
		}

		return bRetVal;
	}

	/**
	 * Binder used for communication with service
	 */
	public class PrinterServiceBinder extends Binder {
		/**
		 * @return the service this binder belongs to
		 */
		public PrinterService getService() {
			return PrinterService.this;
		}
	}
}
