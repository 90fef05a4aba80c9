package uk.org.galrivio.sync;

import app.core.TaskRunnable;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.util.Log;

import zmqsync.PublisherThread;
import zmqsync.PublisherBinder;
import zmqsync.RelayThread;

import org.zeromq.ZContext;

import uk.org.galrivio.log.Log2;

/**
 * Publish service for synchronisation.
 * This starts a ZMQ PUB thread on the given port and a second thread
 * on the following port.
*/
public class  SyncPublisherService
	extends	Service
{
  public ZContext zmqContext                     = null;
  public PublisherThread    publishThread;
  public RelayThread      relayThread;
  public final PublisherBinder    binder      = new PublisherBinder( this );
  public final TaskRunnable  stopTask            = new TaskRunnable(this, 6 );


  /**
   * Called when the (local) caller binds to this Service.
   * This ignores the incoming Intent type.
  */
  @Override
  public final IBinder onBind( Intent intent )
  {
        /* Get port number */
    BaseBundle args = intent.getExtras();
    if (args == null)
      return (null);
    int port = args.getInt("SYNC_PUB_PORT");
    Log.v("XFA:SyncPublishService", "onBind: binding a PUB socket to "+ port );

        /* Start threads */
    zmqContext = new ZContext();
    publishThread = new PublisherThread(zmqContext, port );
    publishThread.start();
    relayThread = new RelayThread();
    relayThread.zmqContext = zmqContext;
    relayThread.port = port + 1;
    relayThread.start();
    return (binder);
  }


  /**
   * Called when the (local) caller unbinds to this Service.
  */
  @Override
  public final boolean onUnbind( Intent intent )
  {
    Log2.setTag("XFA:SyncPublishService").verbose("onUnbind");
        /* Stop the threads in the background */
    AsyncTask.execute(stopTask);
    return (super.onUnbind(intent));
  }
};
