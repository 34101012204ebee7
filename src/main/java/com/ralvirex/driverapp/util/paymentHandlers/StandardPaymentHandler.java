/*
 * Takes a card payment through an external reader that Connection drives. Most connection,
 * authorisation and settings hooks return fixed values or do nothing. takePayment stores the
 * transaction, marks it working and shows the reader progress dialog. Connection then calls back
 * with reader readiness, progress text and the transaction end, and each callback updates the
 * shared fields and notifies observers. getState combines the reader-ready flag with the payment
 * state. A finished transaction is dropped from iTransaction, but its SUCCESS or FAILED state
 * stays until clearTransaction resets it to IDLE.
 */
package com.ralvirex.driverapp.util.paymentHandlers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.data.BluetoothDeviceType;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;

/** Handler to get card payment through the driver app. */
public class StandardPaymentHandler extends PaymentHandler implements Connection.PaymentListener
{
	/**
	 * Its enum constant name is what getPreferenceDeviceName returns.
	 */
	private final BluetoothDeviceType bluetoothOtherCardReader = BluetoothDeviceType.BLUETOOTH_OTHER_CARD_READER;

	private final Context iContext;
	
	private RalvirexPaymentTransaction iTransaction = null;
	/**
	 * Written by takePayment, clearTransaction and the reader callbacks; volatile so a write on
	 * one thread is seen by another thread reading getState or clearTransaction.
	 */
	private volatile State iPaymentState = State.IDLE;
	/**
	 * Set only by onReaderStatusChanged; while it is false, getState reports CONNECTING whatever
	 * the payment state is.
	 */
	private boolean iReady = false;
	private String iProgress;

	/**
	 * Registers this instance as Connection's payment listener, so reader callbacks arrive here
	 * from construction on.
	 */
	public StandardPaymentHandler(Context context)
	{
		iContext = context;
		Connection.setPaymentListener(this);
	}

	@Override
	public boolean isConnected()
	{
		// This method is not used for this handler
		return true;
	}

	@Override
	public boolean isAuthorised()
	{
		// This method is not used for this handler
		return true;
	}

	@Override
	public boolean hasSettings()
	{
		// This method is not used for this handler
		return false;
	}

	@Override
	public int getErrorMessage(int aCount)
	{
		// This method is not used for this handler
		return 0;
	}

	@Override
	public String getPreferenceDeviceName()
	{
		return bluetoothOtherCardReader.name();
	}

	@Override
	public boolean isTakingPayment()
	{
		return iTransaction != null;
	}

	@Override
	public PaymentSubject.State getState()
	{
		if (iReady)
		{
			switch (iPaymentState)
			{
				case IDLE:
					return PaymentSubject.State.INITIALISED;
				case SUCCESS:
					return PaymentSubject.State.SUCCESS;
				case FAILED:
					return PaymentSubject.State.FAILED;
				// WORKING is the only remaining state, so a payment in flight reads as
				// IN_PROGRESS.
				default:
					return PaymentSubject.State.IN_PROGRESS;
			}
		}
		return PaymentSubject.State.CONNECTING;
	}

	@Override
	public String getProgress()
	{
		return iProgress;
	}

	@Override
	public void connectDevice(BluetoothDevice aDevice)
	{
		// This method is not used for this handler
	}
	
	@Override
	public void disconnectDevice()
	{
		// This method is not used for this handler
	}

	@Override
	public void openSettings()
	{
		// This method is not used for this handler
	}

	@Override
	public void handleActivityResult(int aRequestCode, Intent aIntent)
	{
		// This method is not used for this handler
	}

	@Override
	public void checkToken(boolean aForce)
	{
		// This method is not used for this handler
	}

	@Override
	public void authorise()
	{
		// This method is not used for this handler
	}

	@Override
	public boolean clearTransaction()
	{
		// A payment still waiting on the reader cannot be cleared; the caller gets false and both
		// the transaction and the state are kept.
		if (iPaymentState == State.WORKING)
		{
			return false;
		}
		
		iTransaction = null;
		iPaymentState = State.IDLE;
		
		return true;
	}

	@Override
	public void takePayment(RalvirexPaymentTransaction aTransaction, BaseActivity aActivity)
	{
		iTransaction = aTransaction;
		iPaymentState = State.WORKING;
		iProgress = iContext.getString(R.string.payment_in_progress);

		// The cast requires the caller to be a MainActivity; any other BaseActivity throws
		// ClassCastException.
		MainActivity activity = (MainActivity) aActivity;
		activity.cardReaderProgressDialog();

		onStateChanged();
	}

	@Override
	public void updateReader()
	{
		// This method is not used for this handler
	}
	
	@Override
	public void abortTransaction()
	{
		// Reads the field once, so the null check and the abort call use the same reference even
		// if onReaderTransactionEnd clears the field in between.
		RalvirexPaymentTransaction transaction = iTransaction;
		if(transaction != null)
		{
			Connection.abortTransaction(transaction);
			iTransaction = null;
		}
	}

	@Override
	public void onReaderStatusChanged(boolean aReady)
	{
		iReady = aReady;
		onStateChanged();
	}

	@Override
	public void onReaderProgressMessage(String aProgress, boolean aIsResourceLookup)
	{
		// Resource-lookup messages are keys mapped to localised strings; an unlisted key leaves
		// the previous progress text in place.
		if (aIsResourceLookup)
		{
			switch (aProgress)
			{
				case "ExternalCreditCardProgress.InsertCard":
					iProgress = iContext.getString(R.string.please_insert_card);
					break;
				case "ExternalCreditCardProgress.RemoveCard":
					iProgress = iContext.getString(R.string.please_remove_card);
					break;
				case "ExternalCreditCardProgress.PleaseWait":
					iProgress = iContext.getString(R.string.please_wait);
					break;
				case "ExternalCreditCardProgress.EnterPin":
					iProgress = iContext.getString(R.string.please_enter_pin);
					break;
			}
		}
		else
		{
			iProgress = aProgress;
		}

		// Observers are notified even when the progress text did not change.
		DataStore.getPaymentSubject().onPaymentProgress();
	}

	@Override
	public void onReaderTransactionEnd(RalvirexPaymentTransaction aTransaction, boolean aSuccess)
	{
		if (aSuccess)
		{
			// The success message carries the transaction total formatted as currency.
			String total = DataStore.getCurrencyString(aTransaction.getTotal());
			String message = iContext.getString(R.string.card_payment_format, total);

			MessageController.addIncoming(message, IRalvirexServiceObserver.MESSAGE_FLAG_URGENT);
			iPaymentState = State.SUCCESS;
			onStateChanged();
		}
		else
		{
			// && binds before ||, so a failed end still counts as SUCCESS when Result is
			// AUTHORISED, or when isUsingCabchargeEftpos is true and Result is INCOMPLETE. For
			// example, INCOMPLETE without that setting gives FAILED.
			iPaymentState = (aTransaction.Result == RalvirexPaymentTransaction.Status.AUTHORISED
					|| Configuration.isUsingCabchargeEftpos()
						&& aTransaction.Result == RalvirexPaymentTransaction.Status.INCOMPLETE)
					? State.SUCCESS
					: State.FAILED;
			onStateChanged();
		}

		// Cleared on both paths, so isTakingPayment turns false while getState still reports
		// SUCCESS or FAILED until clearTransaction.
		iTransaction = null;
		updateFromPaymentTotals();
	}
}
