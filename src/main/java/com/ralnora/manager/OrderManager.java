/*
 * Fetches orders from the server, mirrors them into the local order table through OrderDAO and
 * pushes locally made status changes back to the server. Every remote call first increments
 * Configuration.NETWORK_STATE_COUNTER and broadcasts TOGGLE_NETWORK_STATE, and each success or
 * failure callback decrements it and broadcasts again, so the counter tracks requests still in
 * flight. getNewOrders is the polling step: it stores the polled orders, hands ids missing from
 * the poll to sendOrphanedOrderRequests, announces new orders and schedules its own next run.
 * updateOrder writes a pending local status and queues an OrderStatusUpdate record, which
 * sendPendingStatusUpdates later sends and clears.
 */
package com.ralnora.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beardedhen.common.alarm.AlarmScheduler;
import com.beardedhen.common.log.Logger;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.ResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.flurry.android.FlurryAgent;
import com.ralnora.MainActivity;
import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;
import com.ralnora.dao.OrderDAO;
import com.ralnora.dao.OrderStatusUpdateDAO;
import com.ralnora.entity.Order;
import com.ralnora.entity.OrderStatusUpdate;
import com.ralnora.remote.request.OrderRequest;
import com.ralnora.remote.request.OrderUpdate;
import com.ralnora.remote.request.OrdersRequest;
import com.ralnora.remote.response.OrdersResponse;
import com.ralnora.schedule.AlarmReceiver;
import com.ralnora.service.UpdateOrdersService;
import com.ralnora.test.TestOrderFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderManager
{
	/**
	 * Used for broadcasts, DAOs, configuration lookups, alarm scheduling and starting the update
	 * service, so it must stay valid while callbacks are outstanding.
	 */
	private Context context;
	
	//On order success/failed
	public interface OrderListener
	{
		/**
		 * Called from the request callback with the order the handler parsed; getOrder skips both
		 * calls when no listener is given.
		 */
		public void onOrderSuccess(Order order);
		public void onOrderFailed();
	}
	
	public OrderManager(Context context)
	{
		this.context = context;
	}
	
	public void getOrder(final long orderId, final OrderListener listener)
	{
		try
		{
			// Raised before the request is built; both callbacks lower it again, so receivers of
			// the broadcast can tell whether any request is still running.
			Configuration.NETWORK_STATE_COUNTER++;
			Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
    		context.sendBroadcast(i);
			
			OrderRequest request = new OrderRequest(Configuration.getServerUrl(context, true), orderId, 
					Configuration.getRestaurantId(context), Configuration.getApiKey(context));
			RemoteRequestHandler<Order> handler = new RemoteRequestHandler<Order>();
			handler.processRequest(context, request, new ResponseListener<Order>() 
			{
				@Override
				public void responseSuccess(Order order) 
				{
					Configuration.NETWORK_STATE_COUNTER--;
					Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
		    		context.sendBroadcast(i);
					
					if(listener != null)
						listener.onOrderSuccess(order);
				}
				@Override
				public void responseFailure(boolean connectionError, boolean authenticationError,
						String errorMessage) {
					Configuration.NETWORK_STATE_COUNTER--;
					Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
		    		context.sendBroadcast(i);
					
					if(listener != null)
						listener.onOrderFailed();
				}
			}, new JSONSerialiser(), true, true, true);
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void getNewOrders(final Context myContext)
	{
		try
		{
			// Skips the poll entirely when logged out or when an earlier poll has not yet reached
			// a callback.
			if(MainActivity.isLoggedIn() && !MainActivity.poll_orders_running)
			{
				Configuration.NETWORK_STATE_COUNTER++;
				Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
	    		context.sendBroadcast(i);
				
				Log.e(Logger.TAG, "Order Request: requesting...");
				// Set before the request is submitted and cleared in both callbacks and in the
				// outer catch, so at most one poll is outstanding at a time.
				MainActivity.poll_orders_running = true;
				//set this to prevent another poll request running in parallel
				
				final AlarmScheduler scheduler = new AlarmScheduler(context, AlarmReceiver.class);
				// Read once here and reused by both callbacks to schedule the next poll at the
				// same interval.
				final int periodMillis = Configuration.getOrderPollPeriodMillis(context);
				
				final Order.OrderStatus[] ORDER_STATUSES = {Order.OrderStatus.ORDERED, Order.OrderStatus.CHECKED,
						Order.OrderStatus.CONFIRMED, Order.OrderStatus.ON_THE_WAY, Order.OrderStatus.READY, Order.OrderStatus.PRINTED }; 
				
				OrdersRequest request = new OrdersRequest(context, Configuration.getServerUrl(context, true), Configuration.getRestaurantId(context), Configuration.getApiKey(context), Arrays.asList(ORDER_STATUSES));
				
				RemoteRequestHandler<OrdersResponse> handler = new RemoteRequestHandler<OrdersResponse>();
				handler.processRequest(context, request, new ResponseListener<OrdersResponse>() 
				{
					@Override
					public void responseSuccess(OrdersResponse responseOrders) 
					{
						Configuration.NETWORK_STATE_COUNTER--;
						Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
			    		context.sendBroadcast(i);
						
						//reset this variable to allow other tasks to be submitted
						MainActivity.poll_orders_running = false;
						
						// Counts the server response before any test substitution, so in test mode
						// the logged number can differ from the orders stored.
						Log.i(Logger.TAG, (responseOrders != null ? responseOrders.size() : 0) + " orders retrieved");

						if(MainActivity.test) 
						{
							// In test mode the server result is discarded and six generated orders
							// are processed instead.
							responseOrders = TestOrderFactory.createOrders(6);
						}

						if (responseOrders != null) 
						{
							OrderDAO dao = new OrderDAO(context);
							if(!responseOrders.isEmpty())
							{
								try
								{
									/*
									 * Find any new orders (POLLED orders with status = ORDERED)
									 */
									
									//Orders to notify user of
									ArrayList<Long> newOrders = new ArrayList<Long>();
									// Runs before addAll, because after the insert every polled
									// order would already exist; e.g. polled orders 5 (ORDERED,
									// not stored) and 7 (CONFIRMED, not stored) give newOrders =
									// [5].
									for(Order order : responseOrders)
									{
										Order existsOrder = dao.getByOrderId(order.getOrderId());
										if(existsOrder == null)
										{
											if(Order.OrderStatus.ORDERED.toString().equals(order.getStatus()))
											{
												newOrders.add(order.getOrderId());
											}
										}
									}
									
									// Safe to read index 0 because this branch runs only for a
									// non-empty list; the store label comes from the first order
									// only.
									Configuration.setStoreLabel(context, responseOrders.get(0).getStoreId());
									dao.addAll(responseOrders);
									//Retrieve all orders in the app that are no longer valid
									//i.e. The order is not located in the list of polled orders
									
									List<Long> orderIds = new ArrayList<Long>();
									for(Order order : responseOrders)
									{
										orderIds.add(order.getOrderId());
									}
									
									List<Long> orphanedOrders = dao.getOrphanedOrders(orderIds);
									// Each orphan is fetched individually so that its current
									// status decides whether it is kept or deleted.
									sendOrphanedOrderRequests(orphanedOrders);
									//Notify user of new order status
									if(newOrders.size() > 0)
									{
										// Broadcast only when at least one unseen ORDERED order
										// arrived; receivers get the ids in EXTRA_ORDER_NUMBERS.
										Intent intent = new Intent(Actions.ACTION_NEW_ORDERS);
										intent.putExtra(Actions.EXTRA_ORDER_NUMBERS, newOrders);
										context.sendBroadcast(intent);
									}
								}
								catch(Exception e)
								{
									Log.e(Logger.TAG, "Failed to add order to database", e);
								}
							}
							else //orders is the empty list, no valid orders on the server
							{
								try
								{
									// An empty list means the server has no orders in the polled
									// statuses, so every local order is removed.
									dao.deleteAll();
								}
								catch(SQLException e)
								{
									Log.e(Logger.TAG, "Failed to delete all orders in database", e);
								}
							}
						}
						else
						{
							// A null response leaves the local table untouched.
							Log.i(Logger.TAG, "No orders retrieved with status Ordered");
						}
						
						// Reported as success even if the database step above threw, since those
						// exceptions are caught and only logged.
						Intent intent = new Intent(Actions.ACTION_SERVER_UPDATE);
						intent.putExtra(Actions.EXTRA_SERVER_UPDATE_SUCCESS, true);
						context.sendBroadcast(intent);
						Log.e(Logger.TAG, "Order Request: success");
						
						// Each poll schedules the next one; once the user is logged out the chain
						// stops because nothing reschedules it.
						if(MainActivity.isLoggedIn())
						{
							//schedule the next Get Orders task
							scheduler.scheduleTask(
									AlarmReceiver.TASK_POLL_NEW_ORDERS, periodMillis, false, false);
						}
					}

					
					@Override
					public void responseFailure(boolean connectionError, boolean authenticationError,
							String errorMessage) {
						Configuration.NETWORK_STATE_COUNTER--;
						Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
			    		context.sendBroadcast(i);
						
						//reset this variable to allow other tasks to be submitted
						MainActivity.poll_orders_running = false;

						// Connection error is checked first, so when both flags are set the
						// failure is reported as a connection error.
						if(connectionError)
						{
							Log.e(Logger.TAG, "Order Request: connection error");
							FlurryAgent.onEvent("Order Request: connection error");
						}
						else if(authenticationError)
						{
							Log.e(Logger.TAG, "Order Request: authentication error");
							FlurryAgent.onEvent("Order Request: authentication error");
						}
						else
						{
							Log.e(Logger.TAG, "Order Request: failure response from server");
							FlurryAgent.onEvent("Order Request: failure response from server");
						}
						
						// Failures still reschedule, so polling continues through server or
						// network errors while logged in.
						if(MainActivity.isLoggedIn())
						{
							//schedule the next Get Orders task
							scheduler.scheduleTask(
									AlarmReceiver.TASK_POLL_NEW_ORDERS, periodMillis, false, false);
						}
						
						Intent intent = new Intent(Actions.ACTION_SERVER_UPDATE);
						intent.putExtra(Actions.EXTRA_SERVER_UPDATE_SUCCESS, false);
						context.sendBroadcast(intent);
					}
				}, new JSONSerialiser(), false, true, true);
			}
		}
		catch(Exception e) 
		{	
			// Clears the guard when building or submitting the request throws, otherwise no later
			// poll would run.
			MainActivity.poll_orders_running= false;
			Log.e(Logger.TAG, "Failed to get order from server", e);
		}
	}

	/**
	 * Sends one OrderRequest per id, all concurrently; an empty list sends nothing and leaves the
	 * counter unchanged.
	 */
	public void sendOrphanedOrderRequests(List<Long> orphanedOrders)
	{
		//Send orphaned order requests
		String serverUrl = Configuration.getServerUrl(context, true);
		String restaurantId = Configuration.getRestaurantId(context); 
		String apiKey = Configuration.getApiKey(context); 
		
		for(final Long orderId : orphanedOrders)
		{
			Configuration.NETWORK_STATE_COUNTER++;
			Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
    		context.sendBroadcast(i);
			
			OrderRequest request = new OrderRequest(serverUrl, orderId, restaurantId, apiKey);
			RemoteRequestHandler<Order> handler = new RemoteRequestHandler<Order>();
			handler.processRequest(context, request, new ResponseListener<Order>() 
			{
				@Override
				public void responseSuccess(Order order) 
				{
					Configuration.NETWORK_STATE_COUNTER--;
					Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
		    		context.sendBroadcast(i);
					
					try
					{
						if(order != null)
						{
							OrderDAO dao = new OrderDAO(context);
							// An actionable status overwrites the stored order with the server
							// copy; any other status deletes it locally, and a null order changes
							// nothing.
							if(Order.OrderStatus.isActionableStatus(order.getStatus()))
							{
								//Order is valid / client should proceed with new order status
								dao.add(order);
							}
							else
							{
								//Order is no longer available 
								//--> delete from DB
								dao.deleteByOrderId(order.getOrderId());
							}
						}
					}
					catch(SQLException e)
					{
						// The exception is not passed to the log, so only this message appears.
						Log.e(Logger.TAG, "Failed to update orphaned orders");
					}
				}
				
				@Override
				public void responseFailure(boolean connectionError,
						boolean authenticationError, String errorMessage) 
				{
					Configuration.NETWORK_STATE_COUNTER--;
					Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
		    		context.sendBroadcast(i);
					
					Log.e(Logger.TAG, "Failed to get response for orphaned order request");
				}
			}, new JSONSerialiser(), false, true, true);
		}
	}
	
	/**
	 * Maps final statuses to pending ones for local storage: CANCELLED, CONFIRMED and COMPLETED
	 * become their _PENDING forms, e.g. CONFIRMED is stored as CONFIRMED_PENDING, while any other
	 * status is stored unchanged.
	 */
	public void updateOrder(long orderId, Order.OrderStatus updatedStatus, boolean sendServerUpdate)
	{
		OrderDAO dao = new OrderDAO(context);
		
		Log.i(Logger.TAG, "**Update status of order" + orderId + " to status " + updatedStatus);
		String localStatus = updatedStatus.toString();
		//store a pending status locally until the server confirms the update
		if(Order.OrderStatus.CANCELLED == updatedStatus)
		{
			localStatus = Order.OrderStatus.CANCELLED_PENDING.toString();
		}
		else if(Order.OrderStatus.CONFIRMED == updatedStatus)
		{
			localStatus = Order.OrderStatus.CONFIRMED_PENDING.toString();
		}
		else if(Order.OrderStatus.COMPLETED == updatedStatus)
		{
			localStatus = Order.OrderStatus.COMPLETED_PENDING.toString();
		}
		
		OrderStatusUpdateDAO statusDao = new OrderStatusUpdateDAO(context);
		
		try
		{
			dao.updateStatus(orderId, localStatus); //writes to local storage
			if(sendServerUpdate)
			{
				// The queued record keeps the real target status, not the pending one, because
				// that is what is sent to the server.
				statusDao.add(new OrderStatusUpdate(orderId, updatedStatus.toString())); //writes to local storage
			}
		} 
		catch (SQLException e) 
		{
			Log.e(Logger.TAG, "Failed to update order status", e);
		}
		
		//Update the server of the new order status
		context.startService(new Intent(context, UpdateOrdersService.class));
	}
	
	/**
	 * Sends every queued update at once, one request each, without waiting for earlier ones to
	 * finish.
	 */
	public void sendPendingStatusUpdates()
	{
		try
		{	
			OrderStatusUpdateDAO dao = new OrderStatusUpdateDAO(context);
			final OrderDAO orderDao = new OrderDAO(context);
			
			List<OrderStatusUpdate> updates = dao.getAll();
			
			//For all pending updates, send the server new update
			//Notify listeners of outcome
			
			if(updates!= null)
			{
				for(final OrderStatusUpdate update : updates)
				{
					Configuration.NETWORK_STATE_COUNTER++;
					Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
		    		context.sendBroadcast(i);
					
					// Unlike the other requests, this one carries no restaurant id.
					OrderUpdate request = new OrderUpdate(Configuration.getServerUrl(context, true), 
													update.getOrderId(), 
													update.getStatus(), 
													Configuration.getApiKey(context));
		
					final RemoteRequestHandler<Order> handler = new RemoteRequestHandler<Order>();
					
					ResponseListener<Order> listener = new ResponseListener<Order>() {

						@Override
						public void responseSuccess(Order response) 
						{
							Configuration.NETWORK_STATE_COUNTER--;
							Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
				    		context.sendBroadcast(i);
							
							try
							{
								//Update the order based on the response from the server 
								if(response != null)
								{
									// Replaces the pending local status with whatever status the
									// server returns, e.g. CONFIRMED_PENDING becomes CONFIRMED.
									orderDao.updateStatus(response.getOrderId(), response.getStatus() ); //update from pending to actual status	
								}
								// The queued record is removed even when the response body is
								// null, in which case the local status stays pending.
								dao.delete(update);
								
								Intent i2 = new Intent(Actions.ACTION_ORDER_STATUS_UPDATE);
								context.sendBroadcast(i2);
							}
							catch(Exception e)
							{
								Log.e(Logger.TAG, "Failed to delete order status record", e);
							}
						}

						@Override
						public void responseFailure(boolean connectionError,
								boolean authenticationError, String errorMessage) 
						{
							Configuration.NETWORK_STATE_COUNTER--;
							Intent i = new Intent(Actions.TOGGLE_NETWORK_STATE);
				    		context.sendBroadcast(i);
							
							Log.e(Logger.TAG, "Failure reponse from server for Order Status Update");
							
							// A connection error keeps the record queued so a later call retries
							// it; any other failure drops it and leaves the local pending status
							// as it is.
							if(!connectionError)
							{
								try
								{
									//Remove from the pending update list
									dao.delete(update);
								}
								catch(Exception e)
								{
									Log.e(Logger.TAG, "Failed to delete order status record", e);
								}
							}
						}
					};
		
					handler.processRequest(context, request, listener, new JSONSerialiser(), false, true, true);
				}
			}
		}
		catch(Exception e) 
		{	
			Log.e(Logger.TAG, "Failed to get order from server", e);
		}
	}
}
