/*
 * Static helpers that Unity code calls to read app and device details and to show native Android
 * alert dialogs. Every helper works through UnityPlayer.currentActivity. The popup methods build
 * their dialog inside a Runnable posted with runOnUiThread. The callback variant reports which
 * button closed the dialog by sending a message back to a named Unity object through
 * UnityPopupCallback.
 */
package com.draderel.unityutility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

// Stuff for Unity
public class UnityUtility
{
	/**
	 * Sends the button index as text to the NativePopupDialog_NativePopupClosed method of the
	 * named object: 0 for the negative button, 1 for positive, 2 for neutral.
	 */
	static final void UnityPopupCallback(String unityGameObjectName, int button)
	{
		UnityPlayer.UnitySendMessage( unityGameObjectName, "NativePopupDialog_NativePopupClosed", Integer.toString(button) );
	}

	/**
	 * Upper-cases only the first character; null or empty input gives an empty string, and input
	 * that already starts upper-case is returned unchanged.
	 */
	private static String capitalize(String input)
	{
		String s = "";
		if (input != null && input.length() != 0)
		{
			char f = input.charAt(0);
			s = Character.isUpperCase(f) ? input : Character.toUpperCase(f) + input.substring(1);
		}
		return s;
	}

	public static String getApplicationVersionName()
	{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		try
		{
			// Concatenating with an empty string turns a null versionName into the text "null";
			// any exception falls through to "0".
			return "" + pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		catch (Exception e)
		{
		}
		return "0";
	}

	public static String getDeviceModel()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// startsWith is case-sensitive. Example: manufacturer "maker" with model "Z2" gives "Maker
		// Z2", while model "maker Z2" already starts with the manufacturer and gives "Maker Z2"
		// without repeating it.
		return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
	}

	public static String getFilesDir()
	{
		return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
	}

	public static void utilityShowNativePopup(final String title, final String message, final String cancelButtonTitle)
	{
		Runnable showPopup = new Runnable()
		{
			public void run()
			{
				final AlertDialog dlg = new AlertDialog.Builder( UnityPlayer.currentActivity ).create();
				dlg.setTitle( title );
				dlg.setMessage( message );

				// The only button just dismisses the dialog; nothing is reported back to Unity.
				dlg.setButton( AlertDialog.BUTTON_NEGATIVE, cancelButtonTitle, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						dlg.dismiss();
					}
				} );

				dlg.show();
			}
		};

		UnityPlayer.currentActivity.runOnUiThread( showPopup );
	}

	public static void utilityShowNativePopupWithCallback(final String unityGameObjectName, final String title, final String message, final String cancelButtonTitle, final String optionalButton2, final String optionalButton3)
	{
		Runnable showPopup = new Runnable()
		{
			public void run()
			{
				final AlertDialog dlg = new AlertDialog.Builder( UnityPlayer.currentActivity ).create();
				dlg.setTitle( title );
				dlg.setMessage( message );

				// Each button is added only when its title is non-null, so with all three null the
				// dialog has no buttons. Closing the dialog any other way, such as with the back
				// key, sends no message, because only these listeners call UnityPopupCallback.
				if( cancelButtonTitle != null )
				{
					dlg.setButton( AlertDialog.BUTTON_NEGATIVE, cancelButtonTitle, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialogInterface, int i )
						{
							dlg.dismiss();
							UnityPopupCallback(unityGameObjectName,0);
						}
					} );
				}

				if( optionalButton2 != null )
				{
					dlg.setButton( AlertDialog.BUTTON_POSITIVE, optionalButton2, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialogInterface, int i )
						{
							dlg.dismiss();
							UnityPopupCallback(unityGameObjectName,1);
						}
					} );
				}

				if( optionalButton3 != null )
				{
					dlg.setButton( AlertDialog.BUTTON_NEUTRAL, optionalButton3, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialogInterface, int i )
						{
							dlg.dismiss(); 
							UnityPopupCallback(unityGameObjectName,2);
						}
					} );
				}
				dlg.show();
			}
		};

		UnityPlayer.currentActivity.runOnUiThread( showPopup );
	}
}
