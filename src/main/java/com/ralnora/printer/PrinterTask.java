package com.ralnora.printer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;

import com.ralnora.log.Logger;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** An AsyncTask dedicated to handling communications with a printer in the background */
public class PrinterTask extends AsyncTask<Void, Void, Void> {

    private static final int PRINTER_STATUS_TIMEOUT = 3000;

    private static final int QUEUE_SIZE = 500;
    private Context context;

    private PrinterConnection connection;
    private BlockingQueue<PrinterCommand> queue = new ArrayBlockingQueue<PrinterCommand>(QUEUE_SIZE);
    private boolean looping = true;

    public PrinterTask(Context context, PrinterConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    /** Start the AsyncTask using the AsyncTask.THREAD_POOL_EXECUTOR in order to run concurrently with other AsyncTask instances */
    public void execute() {
        // Uses the thread pool because doInBackground loops until cancelled; on the default serial
        // executor it would hold back other AsyncTasks.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /** Send a non blocking request to the printer. requests are queued and executed in the order they are sent */
    public void sendRequest(PrinterCommand request, boolean addDuplicate) {
        addRequest(request, addDuplicate);
    }

    /** Send a non blocking request to the printer, unless the same command is already queued. requests are queued and executed in the order they are sent */
    public void sendRequest(PrinterCommand request) {
        addRequest(request, false);
    }

    /** Send a series of requests to the printer */
    public void sendRequests(List<PrinterCommand> requests) {
        for(PrinterCommand request : requests) {
            addRequest(request, true);
        }
    }

    /**
     * When the queue is full, offer() drops the request after the log, without blocking. Null
     * requests are ignored, so a command builder returning null sends nothing.
     */
    private void addRequest(PrinterCommand request, boolean addDuplicate) {
        if (queue.remainingCapacity() == 0) {
            Log.e(Logger.TAG, "Print queue is full");
        }

        if (request != null) {

            boolean addRequest = true;
            // if want to disallow duplicates, check whether queue already contains this command
            if (!addDuplicate && queue.contains(request)) {
                Log.e(Logger.TAG, "Don't add printer command - duplicate already in queue");
                addRequest = false;
            }

            if (addRequest) {
                queue.offer(request);
            }
        }
    }

    public void clearQueue() {
        try {
            queue.clear();
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        looping = true;

        // counts 10ms loop ticks since printing was last flagged
        int printerStatusTime = 3100;

        Configuration.AFTER_PRINTING_CONTROL = true;

        try {

            // Discards up to 1024 bytes, waiting at most 1000 ms, so leftover printer output is
            // not read as the first response; the result is ignored.
            byte[] responseData = new byte[1024];
            connection.receiveData(responseData, responseData.length, 1000);


            while(looping) {

                printerStatusTime++;
                // An interrupt here ends the task via the outer catch. At most one queued command
                // is handled per tick.
                Thread.sleep(10);

                // Must precede the timeout check: with the counter parked at 3100, that check
                // would clear ACTION_PRINTING before this one saw it.
                if((Configuration.ACTION_PRINTING ) && (Configuration.AFTER_PRINTING_CONTROL == true)) {
                    printerStatusTime = 0;
                    Configuration.AFTER_PRINTING_CONTROL = false;
                }

                // Counts ticks, not ms: 3000 ticks of about 10 ms clear ACTION_PRINTING roughly 30
                // s after it was flagged. Parking at 3100 keeps it expired while idle.
                if (printerStatusTime >= PRINTER_STATUS_TIMEOUT) {
                    printerStatusTime = 3100;
                    Configuration.ACTION_PRINTING = false;
                    Configuration.AFTER_PRINTING_CONTROL = true;
                }


                if (isCancelled()) {
                    looping = false;
                }
                else {

                    // Checked first so the loop does not park in take() on an empty queue and
                    // keeps ticking for cancellation and the print timer.
                    if(queue.size() > 0) {

                        try {
                            PrinterCommand request = queue.take();

                            if (request != null) {
                                boolean commandSent = connection.sendData(request.getCommand(), request.getSendTimeoutMilli());

                                if (commandSent) {

                                    if (request.hasResponse()) {
                                        boolean receiveSuccess = connection.receiveData(request.getResponseBuffer(), request.getResponseLength(), request.getResponseTimeoutMilli());

                                        if (!receiveSuccess) {
                                            Log.e("PRINTER STATUS", "Failed to read response data");
                                        }

                                        // Status is broadcast only for commands expecting a
                                        // response, with the answer and its type; the error
                                        // extra is true when the read failed.
                                        Intent statusIntent = new Intent(Actions.ACTION_PRINTER_STATUS);
                                        if (request.getOrderId() != null) {
                                            statusIntent.putExtra(Actions.EXTRA_PRINTER_STATUS_ORDER_ID, request.getOrderId());
                                        }
                                        statusIntent.putExtra(Actions.EXTRA_PRINTER_STATUS_ERROR, !receiveSuccess);
                                        statusIntent.putExtra(Actions.EXTRA_PRINTER_STATUS_BUFFER, request.getResponseBuffer());
                                        statusIntent.putExtra(Actions.EXTRA_PRINTER_STATUS_RESPONSE_TYPE, request.getResponseType());


                                        context.sendBroadcast(statusIntent);

                                    }
                                }
                                else {
                                    Log.e("PRINTER STATUS", "->");
                                    // failed to send command, broadcast an error status
                                    if (request.hasResponse()) {
                                        Log.e("PRINTER STATUS", "Failed to send printer request");
                                        // This error broadcast carries no order id.
                                        Intent statusIntent = new Intent(Actions.ACTION_PRINTER_STATUS);
                                        statusIntent.putExtra(Actions.EXTRA_PRINTER_STATUS_ERROR, true);
                                        context.sendBroadcast(statusIntent);
                                    }
                                }
                            }

                        } catch(InterruptedException e) {
                            Log.e("PRINTER STATUS", "Failed - "+ e);
                        } catch (Exception e) {
                            Log.e("PRINTER STATUS", "Failed to handle printer request" + e);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(Logger.TAG, "Error in printer task", e);
        }

        return null;
    }
}
