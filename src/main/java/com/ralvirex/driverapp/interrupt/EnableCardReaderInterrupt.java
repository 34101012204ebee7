/*
 * Offers a card-reader menu whose entries depend on Bluetooth and payment state read once in
 * onCreateDialog. Four things are checked: whether the adapter is on, whether Bluetooth
 * permissions are held, whether the payment subject is authorised, and whether the saved reader
 * address is among the bonded devices. These flags are kept in fields because the list callback,
 * which runs later, must pick the same branch that built the menu, so that each index maps to the
 * item shown. Every dismissal tells the payment subject to dismiss its message, and destruction
 * notifies MessageController listeners.
 */
package com.ralvirex.driverapp.interrupt;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.data.BluetoothDeviceType;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;

import java.util.Arrays;
import java.util.Set;

public class EnableCardReaderInterrupt extends BaseInterrupt
{
	//Variables
	private boolean btAdapterEnabled;
	/**
	 * True whenever isEnabled could be read; otherwise true only if both BLUETOOTH and
	 * BLUETOOTH_ADMIN are granted.
	 */
	private boolean btAdapterPermission;
	private boolean authorised;
	private boolean deviceSetup;

	//On Init
	public static EnableCardReaderInterrupt newInstance()
	{
		return new EnableCardReaderInterrupt();
	}

	public EnableCardReaderInterrupt()
	{
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// getDefaultAdapter returns null on devices without Bluetooth; the exception that
		// isEnabled then throws lands in the catch below.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		try
		{
			btAdapterEnabled = bluetoothAdapter.isEnabled();
			btAdapterPermission = true;
		}
		catch (Exception ex)
		{
			//The enabled state could not be read
			btAdapterEnabled = false;

			//Instead check the standard Bluetooth permissions
			btAdapterPermission = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
		}

		authorised = DataStore.getPaymentSubject().isAuthorised();
		deviceSetup = false;

		if (btAdapterEnabled)
		{
			// The reader address is stored under the enum name of the reader type in use, CabCard
			// or other.
			String cardReaderAddress = SettingsController.getString(Configuration.isUsingCabCard() ? BluetoothDeviceType.BLUETOOTH_CABCARD_CARD_READER.name() : BluetoothDeviceType.BLUETOOTH_OTHER_CARD_READER.name());

			if (cardReaderAddress != null)
			{
				Set<BluetoothDevice> boundDevices = bluetoothAdapter.getBondedDevices();

				boolean boundCardReader = false;

				// The reader counts as set up only if its stored address exactly matches a bonded
				// device; an absent address or no match leaves deviceSetup false.
				for (BluetoothDevice device : boundDevices)
				{
					if (device.getAddress().equals(cardReaderAddress))
					{
						boundCardReader = true;
						break;
					}
				}

				if (boundCardReader)
				{
					deviceSetup = true;
				}
			}
		}

		int messageResId;
		String[] menuStrings = null;

		// Branches are checked in order, so a ready reader wins over everything else. The
		// permission branch can only be reached when isEnabled threw, since a successful read sets
		// btAdapterPermission to true.
		if (btAdapterEnabled && deviceSetup)
		{
			messageResId = R.string.card_reader_connect_message;

			menuStrings = new String[]{getString(R.string.connect), getString(R.string.change_device), getString(R.string.reset_bluetooth), getString(R.string.close)};
		}
		else if (!btAdapterPermission)
		{
			messageResId = R.string.bluetooth_permission_disabled;

			menuStrings = new String[]{getString(R.string.enable_permission), getString(R.string.close)};
		}
		else if (!btAdapterEnabled)
		{
			messageResId = R.string.bluetooth_enable_message;

			menuStrings = new String[]{getString(R.string.enable), getString(R.string.close)};
		}
		else if (!authorised)
		{
			messageResId = R.string.paypal_auth_message;

			menuStrings = new String[]{getString(R.string.authorise), getString(R.string.close)};
		}
		else
		{
			messageResId = R.string.card_reader_setup_message;

			menuStrings = new String[]{getString(R.string.setup_device), getString(R.string.reset_bluetooth), getString(R.string.close)};
		}

		MaterialDialog dialog = new MaterialDialog(this.getActivity(), MaterialDialog.getDEFAULT_BEHAVIOR());
		dialog.title(Configuration.isUsingCabCard() ? R.string.cabcard_connect : R.string.card_reader_connect, null);
		dialog.message(messageResId, null, null);
		dialog.cancelable(true);

		// -1 leaves no item preselected.
		int initialSelection = -1;

		// With the wait flag true, the selection is delivered when the OK button is pressed; index
		// is the position in menuStrings.
		DialogSingleChoiceExtKt.listItemsSingleChoice(
				dialog,
				null,
				Arrays.asList(menuStrings),
				null,
				initialSelection,
				true,
				-1,
				-1,
				(dial, index, text) -> {
					// Repeats the branch test above on the same fields, so index 3 here, for
					// example, is the close entry of the four-item menu.
					if (btAdapterEnabled && deviceSetup)
					{
						switch (index)
						{
							case 0: //CONNECT_DEVICE
								DataStore.getPaymentSubject().connectDevice();
								break;

							case 1: //CHANGE_DEVICE
								getMainActivity().changeDevice();
								break;

							case 2: //RESET_BLUETOOTH
								DataStore.getPaymentSubject().resetBluetooth();
								break;

							case 3: //CLOSE
								//User has pressed close
								break;
						}
					}
					else if (!btAdapterPermission)
					{
						switch (index)
						{
							case 0: //CLICK
								getMainActivity().enableBluetoothPermission();
								break;

							case 1: //CLOSE
								//User has pressed close
								break;
						}
					}
					else if (!btAdapterEnabled)
					{
						switch (index)
						{
							case 0: //CLICK
								DataStore.getPaymentSubject().enableBluetooth();
								break;

							case 1: //CLOSE
								//User has pressed close
								break;
						}
					}
					else if (!authorised)
					{
						switch (index)
						{
							// In the authorise menu the first entry also calls connectDevice.
							case 0: //CLICK
								DataStore.getPaymentSubject().connectDevice();
								break;

							case 1: //CLOSE
								//User has pressed close
								break;
						}
					}
					else
					{
						switch (index)
						{
							// Index 0 is the setup-device entry of the three-item menu, handled by
							// changeDevice.
							case 0: //CHANGE_DEVICE
								getMainActivity().changeDevice();
								break;

							case 1: //RESET_BLUETOOTH
								DataStore.getPaymentSubject().resetBluetooth();
								break;

							case 2: //CLOSE
								//User has pressed close
								break;
						}
					}

					// Every choice, close included, dismisses the dialog, which then runs
					// onDismiss.
					dial.dismiss();
					return null;
				});

		dialog.positiveButton(R.string.ok, null, null);

		setMaterialDialog(dialog);
		setCancelable(true);

		return dialog;
	}

	@Override
	public void close()
	{
		DataStore.getPaymentSubject().dismissMessage();
	}

	/**
	 * Runs on any dismissal, including after a menu choice or a cancel, so the payment subject is
	 * told each time.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		DataStore.getPaymentSubject().dismissMessage();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MessageController.notifyListeners();
	}
}
