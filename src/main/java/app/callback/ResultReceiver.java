/*
 * Wraps a binder-based result callback so it can be sent to another process inside a Parcel.
 * Reading from a Parcel turns the incoming binder into an IResultReceiver through asInterface.
 * Writing creates a local ResultStub the first time it is needed and sends that stub's binder.
 * When a result arrives on the stub, send calls onResult, either directly or through a posted
 * ResultDelivery when a Handler is set.
 */
package app.callback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable
{
	public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>()
	{
		@Override
		public ResultReceiver createFromParcel(Parcel in)
		{
			return new ResultReceiver(in);
		}

		@Override
		public ResultReceiver[] newArray(int size)
		{
			return new ResultReceiver[size];
		}
	};

	public final Handler handler =null;


	public IResultReceiver binder;

	/**
	 * Used by CREATOR when the receiver is unparceled; the stored binder becomes the object that
	 * results are later sent through.
	 */
	public ResultReceiver(Parcel in)
	{
		this.binder = IResultReceiver.Stub.asInterface(in.readStrongBinder());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The lock makes concurrent writes share one stub instead of each creating its own.
		synchronized (this)
		{
			// The local stub is created lazily the first time this receiver is sent across processes
			if (binder == null)
			{
				binder = new ResultStub();
			}

			out.writeStrongBinder(binder.asBinder());
		}
	}

	/**
	 * Does nothing here; subclasses override it to handle results.
	 */
	public void onResult(int resultCode, Bundle resultData)
	{

	}

	public class ResultStub extends IResultReceiver.Stub
	{
		@Override
		public void send(int resultCode, Bundle resultData)
		{
			// The handler field is final and null, so this branch always calls onResult directly
			// on the thread that received the binder call.
			if (handler != null)
			{
				handler.post(new ResultDelivery(resultCode, resultData));
			}
			else
			{
				ResultReceiver.this.onResult(resultCode, resultData);
			}
		}
	}

	public class ResultDelivery implements Runnable
	{
		public final int code;

		public final Bundle data;

		public ResultDelivery(int resultCode, Bundle resultData)
		{
			this.code = resultCode;
			this.data = resultData;
		}

		@Override
		public void run()
		{
			ResultReceiver.this.onResult(code, data);
		}
	}
}
