package com.ralnora.printer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ralnora.MainActivity;
import com.ralnora.R;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.entity.Order;
import com.ralnora.log.Logger;
import com.ralnora.manager.OrderManager;
import com.ralnora.printer.receipt.ReceiptFactory;

import java.util.List;

/**
 * This is the printer manager class. It is responsible for detecting the printer
 * (so it can create the printer type in the background PrinterService)
 * and executing service commands.
 * 
 * It will be abstract so each printer type, i.e USB, Serial, TCP IP, will extend
 * this class and implement its own detectPrinter and getPrinterConnection methods. 
 *
 */
public abstract class PrinterManager {
	protected PrinterService service;
	protected Printer printer;
	protected Context context;
	private PollPrinterReceiver pollPrinterReceiver;
	protected PrinterConnectionListener connectionListener;

	protected boolean bound = false;
	
	/**
	 * Create a new printer manager
	 * 
	 * @param context
	 *            Android context
	 * @param printer
	 *            the printer model that will be used
	 * @param connectionListener
	 *            the listener that will be notified of connection changes
	 */
	public PrinterManager(Context context, Printer printer, PrinterConnectionListener connectionListener) {
		this.context = context;
		this.printer = printer;
		this.connectionListener = connectionListener;

		// Bind to the printer service
		Intent intent = new Intent(context, PrinterService.class);
		// Binding completes asynchronously: service stays null and bound false until
		// onServiceConnected, which then starts the connection.
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

		// Register intent for polling the status of a printer
		pollPrinterReceiver = new PollPrinterReceiver();
		// Stays registered until stop() unregisters it.
		context.registerReceiver(pollPrinterReceiver, new IntentFilter(Actions.ACTION_POLL_PRINTER));
	}
	
	/**
	 * Must be called at some point to detect printers available 
	 */
	public abstract void detectPrinter();
	
	/**
	 * @return the printer connection object 
	 */
	protected abstract PrinterConnection getPrinterConnection();
	
	/**
	 * @return the printer being used by this printer manager 
	 */
	public Printer getPrinter() {
		return printer;
	}
	
	/**
	 * Print a receipt on the printer for the provided order
	 * 
	 * @param order
	 *            the order to print
	 */
	public void printReceipt(Order order) {
		// Before the service binds, or while no printer task runs (no connection has opened), the
		// order is neither queued nor marked, so it keeps its current status.
		if (service != null && service.isRunning()) {
			List<PrinterCommand> receipt = null;
			OrderManager orderManager = null;
	
			// Add a receipt to the printer service
			receipt = ReceiptFactory.createReceipt(context, order, printer);
			service.sendCommands(receipt);
	
			// Change the order to printing status so it does not get printed again; a reprint of
			// an order past Ordered keeps its status
			orderManager = new OrderManager(context);
			// Marked as soon as it is queued, before anything reaches the printer.
			if (Order.OrderStatus.isUnprintedStatus(order.getStatus())) {
				orderManager.updateOrder(order.getOrderId(), Order.OrderStatus.PRINTING, false);
			}
		}
	}
	
	/**
	 * Stop the printer manager. <b>Must</b> be called when this printer manager is no longer needed (i.e. called by a service)
	 */
	public void stop() {
		// PrinterService.onUnbind also stops its task once the last client unbinds; the explicit
		// stop below still runs through the kept service reference.
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
	
		if (pollPrinterReceiver != null) {
			context.unregisterReceiver(pollPrinterReceiver);
			pollPrinterReceiver = null;
		}
	
		if (service != null) {
			service.stop();
		}
	}

	/**
	 * Start the printer service. This is done on a background thread
	 */
	protected void startService(final ServiceListener listener) {
		// getPrinterConnection() is called twice, so it must return a usable, non-null object on
		// both calls.
		if (bound && getPrinterConnection() != null) {
			service.setConnection(getPrinterConnection(), new PrinterConnection.OpenConnectionListener() {
				public void onConnectionSuccess() {
					if (connectionListener != null) {
						connectionListener.onPrinterConnected();
					}
	
					// Initialise the printer
					service.sendCommands(printer.getCommandInitialise());
	
					// Inform anyone who's listening that the service has started
					if (listener != null) {
						listener.onServiceStarted();
					}
				}
	
				public void onConnectionFailed() {
					Log.e(Logger.TAG, "Failed to connect to printer");
					// The context must be a MainActivity; any other context fails this cast, and
					// the dialog below also needs an activity to show.
					MainActivity act = (MainActivity) context;
					if (act.Pdialog != null) {
						act.Pdialog.connectioFailed();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.printer_failed_to_open_connection);
					builder.setPositiveButton(R.string.button_close, null);
					AlertDialog popup = builder.create();
					popup.show();
					if (listener != null) {
						listener.onServiceError();
					}
				}
			});
		} else {
			Log.e(Logger.TAG, "Service not bound yet");
	
			if (listener != null) {
				listener.onServiceError();
			}
		}
	}

	/**
	 * Service connection listener used when binding to a service for access to USB/Bluetooth printers
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service.
			PrinterService.PrinterServiceBinder binder = (PrinterService.PrinterServiceBinder) service;
			PrinterManager.this.service = binder.getService();
			bound = true;
	
			// Every bind, including a rebind, opens the connection with no service listener.
			PrinterManager.this.startService(null);
		}
	
		// Only bound is reset, so startService reports an error until the service binds again.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			bound = false;
		}
	};

	/**
	 * Broadcast receiver for polling printer status and updates
	 */
	private class PollPrinterReceiver extends BroadcastReceiver {
		/**
		 * Used for polling the printer and paper status
		 * 
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			// Both requests go in without duplicates, so repeated polls do not pile up while
			// earlier ones are still queued.
			if (Actions.ACTION_POLL_PRINTER.equals(action) && service != null) {
				// While ACTION_PRINTING is set only the paper status is polled.
				if (!Configuration.ACTION_PRINTING) {
					service.sendCommand(printer.getCommandPrinterStatus(null));
				}
				service.sendCommand(printer.getCommandPaperStatus(), false);
			}
		}
	}
	
	/**
	 * Callback interface used when starting the printer service
	 */
	public interface ServiceListener {
		/**
		 * Called on successful starting of printer print service
		 */
		public void onServiceStarted();
	
		/**
		 * Called on unsuccessful starting of printer print service
		 */
		public void onServiceError();
	}
}
