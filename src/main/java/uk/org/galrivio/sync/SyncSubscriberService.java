package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;

import zmqsync.ListenerThread;
import zmqsync.ReceiverThread;
import zmqsync.SubscriberThread;
import zmqsync.SubscriberBinder;
import zmqsync.ServiceTask;

import org.zeromq.ZContext;

/**
 * Subscriber service for synchronisation.
 * This creates service threads to manage PUB/SUB communication with a
 * remote synchronisation master.
*/
public class  SyncSubscriberService
	extends	Service
{
  public ZContext zmqContext                     = null;
  public String  address;
  public int port;
  public ListenerThread   listenerThread;
  public SubscriberThread subscriberThread;
  public ReceiverThread   receiverThread;
  public final SubscriberBinder   binder        = new SubscriberBinder( this );
  public final ServiceTask  startTask           = new ServiceTask(this, 0);
  public final ServiceTask  stopTask            = new ServiceTask(this, 1);
  public Thread  workerThread;


  /**
   * Called when the (local) caller binds to this Service.
   * This ignores the incoming Intent type.
  */
  @Override
  public final IBinder onBind( Intent intent )
  {
        /* Get address and port number */
    BaseBundle args = intent.getExtras();
    if (args == null)
      return (null);
    address = args.getString("SYNC_ADDRESS");
    port = args.getInt("SYNC_PORT");

        /* Start the local and remote services */
    zmqContext = new ZContext();
    listenerThread = new ListenerThread(zmqContext);
    listenerThread.start();
    subscriberThread = new SubscriberThread(zmqContext, address + ":" + port );
    subscriberThread.start();
    receiverThread = new ReceiverThread(zmqContext, address + ":" + (port + 1));
    receiverThread.start();

        /* Run the start task on its own thread */
    workerThread = new Thread( startTask );
    workerThread.start();

        /* Return local binder */
    return (binder);
  }


  /**
   * Called when the (local) caller unbinds to this Service.
  */
  @Override
  public final boolean onUnbind( Intent intent )
  {
        /* Stop the threads in the background */
    AsyncTask.execute(stopTask);
    return (super.onUnbind(intent));
  }
};
