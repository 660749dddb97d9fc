/*
 * Fetches the Google advertising ID by binding to the Play services identifier service and reading
 * the ID with a raw binder transaction. supported only checks that the Play services package is
 * installed. doGet binds, and the connection callback then reads the ID, reports it or the error
 * to the getter, and unbinds. Results therefore arrive on the connection callback, except a failed
 * bind, which is reported to the getter before doGet returns.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;

/**
 * Reads the Google advertising ID from the Play services identifier service (an outside system
 * service: where it is not installed, doGet reports an error).
 */
public final class GmsImpl implements IOAID {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final Context context;

    public GmsImpl(Context context) {
        // Keeps the application context, so the provider does not hold on to the context it was
        // built with.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean supported() {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void doGet(IGetter getter) {
        Intent intent = new Intent(ACTION).setPackage(GMS_PACKAGE);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    getter.onOAIDGetComplete(readId(service));
                } catch (Exception e) {
                    getter.onOAIDGetError(e);
                } finally {
                    // Unbinding in finally releases the service after this one read, whether the
                    // read succeeded or threw.
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            // Any throw from bindService counts as not bound, so the getter still hears of the
            // failure.
            bound = false;
        }
        if (!bound) {
            getter.onOAIDGetError(new IllegalStateException("advertising ID service unavailable"));
        }
    }

    private static String readId(IBinder service) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token must match the service's descriptor or the remote side rejects
            // the call.
            data.writeInterfaceToken(DESCRIPTOR);
            service.transact(1, data, reply, 0);
            // readException rethrows any exception the service wrote into the reply, so it reaches
            // onOAIDGetError instead of a bogus ID.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
