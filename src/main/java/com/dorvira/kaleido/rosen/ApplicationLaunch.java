/*
 * Launches another app or system screen, chosen by an action code stored in the document that the
 * calling activity exposes through RosenIF. main reads the code and a few strings through one
 * document handle. It then runs the matching branch: each branch builds an Intent, starts it, and
 * reports the outcome with PFFavorsUtils.manageRequestAnswer, using the request id read from the
 * same document. Code 0 launches an app by explicit package and class, or finds them from an app
 * label through findApplicationDetails. Several branches try a chain of explicit components, where
 * each ActivityNotFoundException handler starts the next candidate.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;
import com.dorvira.utils.PFFavorsUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** 
 * Application manager is an ACTION in ROSEN document.
 * It can be :
 * - Browser
 * - Settings
 * - SMS
 * - Dialer
 * - Phonebook
 * - Email
 * - Call log
 * - Calendar
 * - Gallery
 * - GTalk
 * - Gmail
 * - URI
 * ...
 */


public class ApplicationLaunch
{
	//mmi document
	private static final String QSVAR_APP_PACKAGE			=		"QSVAR_APP_PACKAGE"		;
	/**
	 * Document key for the activity class name used by action 0; it is only meaningful together
	 * with QSVAR_APP_PACKAGE.
	 */
	private static final String QSVAR_APP_CLASS				=		"QSVAR_APP_CLASS"		;
	/**
	 * Document key for the page opened by the browser action; a null or empty value falls back to
	 * DEFAULT_BROWSER_URL.
	 */
	private static final String KEY_BROWSER_URL			=		"KEY_BROWSER_URL"		;
	/**
	 * Document key for a string read once at the top of main and then used three ways: as an app
	 * label for lookup in action 0, as a settings keyword in the settings action, and as a file
	 * path in the last music fallback.
	 */
	private static final String KEY_APP_DOC					= 		"KEY_APP_DOC";

	/**
	 * Log tag passed to every PFFavorsUtils.log call in this class.
	 */
	private static final String TAG											=		"Application launch";
	/**
	 * Action codes compared against the int stored under KEY_APP_ACTION_TO_DO. Only the numeric
	 * values matter, not the order they are declared in. Code 0 is handled separately as the
	 * explicit launch, and any value not listed here reaches the final branch, which answers
	 * REQUEST_ANSWER_UNKNOWN_REQUEST.
	 */
	private static final int APP_LOAD_BROWSER								= 		1							;
	private static final int APP_LOAD_SETTINGS								= 		2							;
	private static final int APP_LOAD_SMS			 						= 		3							;
	private static final int APP_LOAD_DIALER								= 		4							;
	private static final int APP_LOAD_PHONEBOOK								= 		5							;
	private static final int APP_LOAD_CALL_LOG								= 		8							;
	private static final int APP_LOAD_EMAIL									= 		6							;
	private static final int APP_LOAD_CALENDAR								= 		9							;
	private static final int APP_LOAD_HOME_BUTTON							= 		10							;
	private static final int APP_LOAD_MAPS									= 		11							;
	private static final int APP_LOAD_CAMERA								= 		12							;
	private static final int APP_LOAD_ALARM_CLOCK							= 		13							;
	private static final int APP_LOAD_CALCULATOR							= 		14							;
	private static final int APP_LOAD_MUSIC									= 		15							;
	private static final int APP_LOAD_MARKET								= 		16							;
	private static final int APP_LOAD_GALLERY								= 		17							;
	private static final int APP_LOAD_GTALK									= 		18							;
	private static final int APP_LOAD_GMAIL									= 		19							;
	private static final int APP_LOAD_URI									=		20							;
	
	
	/**
	 * Public so other code can use the same fallback page the browser action opens when the
	 * document gives no URL.
	 */
	public static final String DEFAULT_BROWSER_URL							=		"http://www.google.com"		;
	
	/**
	 * Document key for the raw URI string handed to ACTION_VIEW by APP_LOAD_URI; the URI's scheme
	 * decides which app answers.
	 */
	private static final String KEY_SYSTEMFAVOR_URI	= "KEY_SYSTEMFAVOR_URI";
	
	
	/**
	 * Document key for the integer that selects which branch of main runs.
	 */
	private static final String KEY_APP_ACTION_TO_DO							=		"KEY_APP_ACTION_TO_DO"		;

	
	/**
	 * The activity must implement RosenIF, because the cast below throws ClassCastException
	 * otherwise. Returns 1 once a branch has started an activity, and 0 for a missing app, an
	 * empty URI or an unknown code. An ActivityNotFoundException that a branch does not catch
	 * leaves main before manageRequestAnswer is called.
	 */
	public static int main( Activity pActivity )
	{
		RosenIF mRosenIF = (RosenIF) pActivity;
		// Every read below passes this same handle, so all keys come from one document.
		long handle = mRosenIF.getGMMIHandle();
		int	action_to_do = mRosenIF.mmi_int_read(  handle ,KEY_APP_ACTION_TO_DO);
		// Read before the dispatch because the action 0, settings and music branches each
		// interpret this string differently.
		String app_path = mRosenIF.findStringData(handle, KEY_APP_DOC);

		int RETURN_VALUE = 0;
		
		// Action 0 launches an arbitrary app rather than one of the fixed system apps listed
		// below.
		if( action_to_do == 0 )
		{
			// launch an application given by its package and class
			final Intent app_InAppIntent = new Intent( "android.intent.action.MAIN" );
			// MAIN plus LAUNCHER matches the entry point a home screen uses, so the target opens
			// at its launcher activity.
			app_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			String app_class = mRosenIF.findStringData( handle , QSVAR_APP_CLASS );
			String app_package = mRosenIF.findStringData( handle , QSVAR_APP_PACKAGE );
			PFFavorsUtils.log(TAG, "loading application >"+app_package+"<>"+app_class+"<>"+app_path);
			// The label lookup runs only when neither name is given. If just one of the two is
			// present, no lookup happens and the null check below sends the known-failed answer.
			if( ( null == app_package ) && ( null == app_class ) )
			{
				// nothing given : look the application up by its label
				String[] app_details = findApplicationDetails( pActivity , app_path );
				// A null result means no installed launcher entry matched the label in any of the
				// three matching passes.
				if( null != app_details )
				{
					app_package = app_details[0];
					app_class = app_details[1];
				}
			}
			if( ( null != app_package ) && ( null != app_class ) )
			{
				app_InAppIntent.setClassName( app_package , app_class );
				// setFlags replaces all flags. NEW_TASK together with RESET_TASK_IF_NEEDED brings
				// the app's existing task forward instead of stacking it on this activity's task.
				app_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				// Because setFlags overwrites, the current flags are read back and ORed so the two
				// flags set above survive. The same two-step pattern recurs in every branch below.
				app_InAppIntent.setFlags( app_InAppIntent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				pActivity.startActivity(app_InAppIntent);
				RETURN_VALUE = 1;
				
				PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			}
			else
			{
				RETURN_VALUE = 0;
				// Answers REQUEST_ANSWER_KNOWN_FAILED rather than 0, so the requester can tell a
				// missing app apart from an unknown action code.
				PFFavorsUtils.manageRequestAnswer( pActivity , PFFavorsUtils.REQUEST_ANSWER_KNOWN_FAILED , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			}
		}
		else if( action_to_do == APP_LOAD_BROWSER )
		{
			String url = mRosenIF.findStringData( handle , KEY_BROWSER_URL );
			// A null check comes first because the document may hold no URL. An empty string is
			// treated the same way.
			if( ( null == url ) || ( url.length() == 0 ) )
			{
				url = DEFAULT_BROWSER_URL;
			}
			if( ( !url.startsWith("http://") ) && ( !url.startsWith("https://") ) && ( !url.startsWith("file://") ) )
			{
				url = "http://"+ url	;
			}
			// ACTION_VIEW with a web or file URI lets the system pick whichever app handles that
			// scheme, instead of naming a browser component.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse( url));
			// Unlike the launcher branches, only EXCLUDE_FROM_RECENTS is added here, with no task
			// flags.
			intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			pActivity.startActivity(intent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if ( action_to_do == APP_LOAD_URI ) {
			//call to URI native app
			String systemfavor_uri = mRosenIF.findStringData( handle , KEY_SYSTEMFAVOR_URI );
			// A null or empty URI starts nothing. It answers a plain 0, not
			// REQUEST_ANSWER_KNOWN_FAILED as action 0 does.
			if (systemfavor_uri != null && systemfavor_uri.length() != 0) {
				// Here the document string is parsed exactly as given, with no scheme prefixing as
				// in the browser branch.
				final Intent ACTION_VIEW_intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse( systemfavor_uri ));
				pActivity.startActivity(ACTION_VIEW_intent);
				RETURN_VALUE = 1;
				PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			}
			else {
				RETURN_VALUE = 0;
				PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			}
		}
		else if( action_to_do == APP_LOAD_SETTINGS )
		{
			PFFavorsUtils.log(TAG, "opening settings ..."+">"+app_path+"<");
			
			Intent settingsIntent = new Intent();
			
			// map the document value to a settings action
			String doc = app_path;
			// When the document string is null or matches none of the keywords below, this action
			// opens the main settings screen.
			String action_intent = "android.settings.SETTINGS";//par defaut
			// Keywords are compared exactly and case-sensitively, so the document must use these
			// spellings as written, including "developement".
			if( doc != null )
			{
				if( doc.equals( "applications" ) )
					{ action_intent = "android.settings.APPLICATION_SETTINGS"; }
				else if( doc.equals( "airplane" ) )
					{ action_intent = "android.settings.AIRPLANE_MODE_SETTINGS"; }
				else if( doc.equals( "apn" ) )
					{ action_intent = "android.settings.APN_SETTINGS"; }
				else if ( doc.equals( "developement" ))
					{ action_intent = "android.settings.APPLICATION_DEVELOPMENT_SETTINGS"; }
				else if ( doc.equals( "bluetooth" ))
					{ action_intent = "android.settings.BLUETOOTH_SETTINGS"; }
				else if ( doc.equals( "data_roaming" ))
					{ action_intent = "android.settings.DATA_ROAMING_SETTINGS"; }
				else if ( doc.equals( "date" ))
					{ action_intent = "android.settings.DATE_SETTINGS"; }
				else if ( doc.equals( "display" ))
					{ action_intent = "android.settings.DISPLAY_SETTINGS"; }
				else if ( doc.equals( "input_method" ))
					{ action_intent = "android.settings.INPUT_METHOD_SETTINGS"; }
				else if ( doc.equals( "internal_storage" ))
					{ action_intent = "android.settings.INTERNAL_STORAGE_SETTINGS"; }
				else if ( doc.equals( "locale" ))
					{ action_intent = "android.settings.LOCALE_SETTINGS"; }
				else if ( doc.equals( "location" ))
					{ action_intent = "android.settings.LOCATION_SOURCE_SETTINGS"; }
				else if ( doc.equals( "applications_manage" ))
					{ action_intent = "android.settings.MANAGE_APPLICATIONS_SETTINGS"; }
				else if ( doc.equals( "memory_card" ))
					{ action_intent = "android.settings.MEMORY_CARD_SETTINGS"; }
				else if ( doc.equals( "operator" ))
					{ action_intent = "android.settings.NETWORK_OPERATOR_SETTINGS"; }
				else if ( doc.equals( "quick_launch" ))
					{ action_intent = "android.settings.QUICK_LAUNCH_SETTINGS"; }
				else if ( doc.equals( "security" ))
					{ action_intent = "android.settings.SECURITY_SETTINGS"; }
				else if ( doc.equals( "sound" ))
					{ action_intent = "android.settings.SOUND_SETTINGS"; }
				else if ( doc.equals( "sync" ))
					{ action_intent = "android.settings.SYNC_SETTINGS"; }
				else if ( doc.equals( "dictionary" ))
					{ action_intent = "android.settings.USER_DICTIONARY_SETTINGS"; }
				else if ( doc.equals( "wifi_ip" ))
					{ action_intent = "android.settings.WIFI_IP_SETTINGS"; }
				else if ( doc.equals( "wifi" ))
					{ action_intent = "android.settings.WIFI_SETTINGS"; }
				else if ( doc.equals( "wireless" ))
					{ action_intent = "android.settings.WIRELESS_SETTINGS"; }
			}
			settingsIntent.setAction(action_intent);
			// The same task flags and recents exclusion used for launched apps apply to the
			// settings screen.
			settingsIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			settingsIntent.setFlags( settingsIntent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			pActivity.startActivity(settingsIntent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_MARKET )
		{
			// Explicit store component. No fallback is tried, so an absent store app throws out of
			// main.
			final Intent market_InAppIntent = new Intent( "android.intent.action.MAIN" );
			market_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			
			//pour le market de google
			market_InAppIntent.setClassName( "com.android.vending" , "com.android.vending.AssetBrowserActivity" );

			market_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			market_InAppIntent.setFlags( market_InAppIntent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			pActivity.startActivity(market_InAppIntent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			
		}
		else if( action_to_do == APP_LOAD_GALLERY )
		{
			// Gallery picker addressed by explicit component, with no fallback.
			final Intent gallery_InAppIntent = new Intent( "android.intent.action.MAIN" );
			gallery_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			gallery_InAppIntent.setClassName( "com.android.camera" , "com.android.camera.GalleryPicker" );
			gallery_InAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			gallery_InAppIntent.setFlags( gallery_InAppIntent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			pActivity.startActivity(gallery_InAppIntent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			
		}
		else if( action_to_do == APP_LOAD_GTALK )
		{
			// Chat app addressed by explicit component, with no fallback.
			final Intent InAppIntent = new Intent( "android.intent.action.MAIN" );
			InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER );
			InAppIntent.setClassName( "com.google.android.talk" , "com.google.android.talk.SigningInActivity" );
			InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			InAppIntent.setFlags( InAppIntent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			pActivity.startActivity(InAppIntent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			
		}
		else if( action_to_do == APP_LOAD_GMAIL)
		{
			// Intent.ACTION_MAIN is the same action string the other branches write out literally.
			final Intent InAppIntent = new Intent( Intent.ACTION_MAIN );
			InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER );
			// Mail conversation list addressed by explicit component; the email action below
			// reuses this component as its fallback.
			InAppIntent.setClassName( "com.google.android.gm" , "com.google.android.gm.ConversationListActivityGmail" );
			InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			InAppIntent.setFlags( InAppIntent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			pActivity.startActivity(InAppIntent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			
		}
		else if( action_to_do == APP_LOAD_ALARM_CLOCK )
		{
			// Clock apps live under different packages on different devices, so this branch tries
			// three components in turn. Each nested catch starts the next one, and the last is not
			// guarded.
			final Intent alarm_InAppIntent = new Intent( "android.intent.action.MAIN" );
			alarm_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			alarm_InAppIntent.setClassName( "com.android.alarmclock" , "com.android.alarmclock.AlarmClock" );
			
			alarm_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			alarm_InAppIntent.setFlags( alarm_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			try
			{
				pActivity.startActivity(alarm_InAppIntent);
			}
			catch( ActivityNotFoundException anf )
			{
				//HTC world clock
				final Intent alarm_InAppIntent2 = new Intent( "android.intent.action.MAIN" );
				alarm_InAppIntent2.addCategory( Intent.CATEGORY_LAUNCHER ) ;
				alarm_InAppIntent2.setClassName( "com.htc.android.worldclock" , "com.htc.android.worldclock.WorldClockTabControl" );
				alarm_InAppIntent2.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				
				alarm_InAppIntent2.setFlags( alarm_InAppIntent2.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				try
				{
					pActivity.startActivity(alarm_InAppIntent2);
				}
				catch ( ActivityNotFoundException anf2 )
				{
					//Motorola alarm clock
					final Intent alarm_InAppIntent3 = new Intent( "android.intent.action.MAIN" );
					alarm_InAppIntent3.addCategory( Intent.CATEGORY_LAUNCHER ) ;
					alarm_InAppIntent3.setClassName( "com.motorola.blur.alarmclock" , "com.motorola.blur.alarmclock.AlarmClock" );
					alarm_InAppIntent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					alarm_InAppIntent3.setFlags( alarm_InAppIntent3.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
					pActivity.startActivity(alarm_InAppIntent3);
				}
			}
			// Set once after the whole chain, so it reports 1 whichever of the candidates actually
			// started.
			RETURN_VALUE = 1;
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_CALCULATOR )
		{
			final Intent calculator_InAppIntent = new Intent( "android.intent.action.MAIN" );
			calculator_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			calculator_InAppIntent.setClassName( "com.android.calculator2" , "com.android.calculator2.Calculator" );
			calculator_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			calculator_InAppIntent.setFlags( calculator_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			pActivity.startActivity(calculator_InAppIntent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			
		}
		else if( action_to_do == APP_LOAD_MUSIC )
		{
			// Music player: after a first fallback component, the last resort opens the document's
			// file path as audio.
			final Intent musics_InAppIntent = new Intent( "android.intent.action.MAIN" );
			musics_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			musics_InAppIntent.setClassName( "com.android.music" , "com.android.music.MusicBrowserActivity" );
			musics_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			musics_InAppIntent.setFlags( musics_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			try
			{
				pActivity.startActivity(musics_InAppIntent);
			}
			catch( ActivityNotFoundException arf )
			{
				//HTC music
				final Intent musics_InAppIntent2 = new Intent( "android.intent.action.MAIN" );
				musics_InAppIntent2.addCategory( Intent.CATEGORY_LAUNCHER ) ;
				musics_InAppIntent2.setClassName( "com.htc.music" , "com.htc.music.HtcMusic" );
				musics_InAppIntent2.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				
				musics_InAppIntent2.setFlags( musics_InAppIntent2.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				try
				{
					pActivity.startActivity(musics_InAppIntent2);
				}
				catch ( Throwable t )
				{
					//la chanson doit deja avoir ete obtenue dans le fichier
					PFFavorsUtils.log(TAG, "loading music >"+action_to_do+"<>"+app_path);

					// A missing or empty path means nothing is started in this last fallback, yet
					// the branch still answers 1 below.
					if( (null != app_path ) && ( app_path.length() > 0 ) )
					{
						Intent i2 = new Intent();
						i2.setAction(android.content.Intent.ACTION_VIEW);
						i2.setDataAndType(Uri.fromFile( new File( app_path )),"audio/*" );
						pActivity.startActivity(i2);
					}
				}
					
			}
			RETURN_VALUE = 1;
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_MAPS )
		{
			// Maps app addressed by explicit component, with no fallback.
			final Intent maps_InAppIntent = new Intent( "android.intent.action.MAIN" );
			maps_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			maps_InAppIntent.setClassName( "com.google.android.apps.maps" , "com.google.android.maps.MapsActivity" );
			maps_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			
			maps_InAppIntent.setFlags( maps_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );

			pActivity.startActivity(maps_InAppIntent);
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_SMS )
		{
			// Messaging list first, then one alternative conversations component if the first is
			// not installed.
			final Intent sms_InAppIntent = new Intent( "android.intent.action.MAIN" );
			sms_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			sms_InAppIntent.setClassName( "com.android.mms" , "com.android.mms.ui.ConversationList" );
			sms_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			sms_InAppIntent.setFlags( sms_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			try
			{
				pActivity.startActivity(sms_InAppIntent);
			}
			catch ( ActivityNotFoundException anf )
			{
				//Motorola conversations
				final Intent sms_InAppIntent2 = new Intent( "android.intent.action.MAIN" );
				sms_InAppIntent2.addCategory( Intent.CATEGORY_LAUNCHER ) ;
				sms_InAppIntent2.setClassName( "com.motorola.blur.conversations" , "com.motorola.blur.conversations.ui.ConversationList" );
				sms_InAppIntent2.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				sms_InAppIntent2.setFlags( sms_InAppIntent2.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				pActivity.startActivity(sms_InAppIntent2);
			}
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_DIALER )
		{
			// DIAL with no data opens an empty keypad rather than placing a call.
			final Intent dialer_InAppIntent = new Intent( "android.intent.action.DIAL" );//ouvre le clavier
			dialer_InAppIntent.setFlags( dialer_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			// NO_HISTORY drops the keypad from the back stack once the user leaves it. No task
			// flags are set here, so it starts from this activity's task.
			dialer_InAppIntent.setFlags( dialer_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_NO_HISTORY );
			pActivity.startActivity(dialer_InAppIntent);
			RETURN_VALUE = 1;
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_PHONEBOOK )
		{
			// A contacts list action string is tried first, so any app that declares it can
			// answer. Two explicit components follow as fallbacks.
			final Intent phone_book_InAppIntent = new Intent( "com.android.contacts.action.LIST_DEFAULT" );
			
			// Only EXCLUDE_FROM_RECENTS is set on this first attempt. The fallbacks also add the
			// task flags.
			phone_book_InAppIntent.setFlags( phone_book_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			//try opening phonebook
			try
			{
				pActivity.startActivity(phone_book_InAppIntent);
			}
			catch( ActivityNotFoundException anf )
			{
				//if android doesn`t have phonebook on this platform, try and HTC phonebook
				final Intent phone_book_InAppIntent2 = new Intent( "android.intent.action.MAIN" );
				phone_book_InAppIntent2.addCategory( Intent.CATEGORY_LAUNCHER ) ;
				phone_book_InAppIntent2.setClassName( "com.android.htccontacts" , "com.android.htccontacts.HtcContactActivity" );
				phone_book_InAppIntent2.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				phone_book_InAppIntent2.setFlags( phone_book_InAppIntent2.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				try
				{
					pActivity.startActivity(phone_book_InAppIntent2);
				}
				catch ( ActivityNotFoundException anf2 )
				{
					//if android doesn`t have such phonebooks, try and motorola phonebook
					final Intent phone_book_InAppIntent3 = new Intent( "android.intent.action.MAIN" );
					phone_book_InAppIntent3.addCategory( Intent.CATEGORY_LAUNCHER ) ;
					phone_book_InAppIntent3.setClassName( "com.motorola.blur.contacts" , "com.motorola.blur.contacts.ViewIdentitiesTabActivity" );
					phone_book_InAppIntent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					phone_book_InAppIntent3.setFlags( phone_book_InAppIntent3.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
					pActivity.startActivity(phone_book_InAppIntent3);
				}
			}
			RETURN_VALUE = 1;
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_HOME_BUTTON )
		{
			// MAIN with CATEGORY_HOME resolves to the device's current home app, so this returns
			// the user to the home screen.
			final Intent home_InAppIntent = new Intent( Intent.ACTION_MAIN );
			home_InAppIntent.addCategory( Intent.CATEGORY_HOME );
			// NEW_TASK only; none of the reset or recents flags used elsewhere are set here.
			home_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			pActivity.startActivity(home_InAppIntent);
			RETURN_VALUE = 1;
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_CAMERA )
		{
			// Depends on the APK.
			final Intent camera_InAppIntent = new Intent( "android.intent.action.MAIN" );
			// Camera: four explicit components tried in order. Only the first three attempts are
			// wrapped, so failure of the fourth propagates.
			camera_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			camera_InAppIntent.setClassName( "com.android.camera" , "com.android.camera.Camera" );
			camera_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			camera_InAppIntent.setFlags( camera_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			try
			{
				pActivity.startActivity(camera_InAppIntent);
			}
			catch ( ActivityNotFoundException anf )
			{
				final Intent camera_InAppIntent2 = new Intent( "android.intent.action.MAIN" );
				camera_InAppIntent2.addCategory( Intent.CATEGORY_LAUNCHER ) ;
				// Same package as the first attempt, but a different entry activity.
				camera_InAppIntent2.setClassName( "com.android.camera" , "com.android.camera.CameraEntry" );
				camera_InAppIntent2.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				camera_InAppIntent2.setFlags( camera_InAppIntent2.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				try
				{
					pActivity.startActivity(camera_InAppIntent2);
				}
				catch ( ActivityNotFoundException anf2 )
				{
					// Motorola camera
					final Intent camera_InAppIntent3 = new Intent( "android.intent.action.MAIN" );
					camera_InAppIntent3.addCategory( Intent.CATEGORY_LAUNCHER ) ;
					camera_InAppIntent3.setClassName( "com.motorola.camera" , "com.motorola.camera.Camera" );
					camera_InAppIntent3.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					camera_InAppIntent3.setFlags( camera_InAppIntent3.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
					try
					{
						pActivity.startActivity(camera_InAppIntent3);
					}
					catch ( ActivityNotFoundException anf3 )
					{	
						// Sony Ericsson camera
						final Intent camera_InAppIntent4 = new Intent( "android.intent.action.MAIN" );
						camera_InAppIntent4.addCategory( Intent.CATEGORY_LAUNCHER ) ;
						camera_InAppIntent4.setClassName( "com.sonyericsson.android.camera" , "com.sonyericsson.android.camera.CameraActivity" );
						camera_InAppIntent4.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
						camera_InAppIntent4.setFlags( camera_InAppIntent4.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
						pActivity.startActivity(camera_InAppIntent4);
					}
				}
			}
			
			
			RETURN_VALUE = 1;
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_EMAIL )
		{
			// One Intent object is reused. The fallback only swaps its component, and the flags
			// set here carry over to the second attempt.
			final Intent email_InAppIntent = new Intent( "android.intent.action.MAIN" );
			email_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			email_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			email_InAppIntent.setFlags( email_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			// The component is set after the flags; order does not matter because setClassName
			// leaves the flags alone.
			email_InAppIntent.setClassName( "com.htc.android.mail" , "com.htc.android.mail.Mail" );
			try
			{
				pActivity.startActivity(email_InAppIntent);
			}
			catch( ActivityNotFoundException anf )
			{
				// Replaces the component on the same intent and retries with the mail app used by
				// APP_LOAD_GMAIL.
				email_InAppIntent.setClassName( "com.google.android.gm" , "com.google.android.gm.ConversationListActivityGmail" );
				pActivity.startActivity(email_InAppIntent);
			}
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_CALL_LOG )
		{
			//intent to call log
			Intent callLogIntent = new Intent();
			callLogIntent.setAction(android.content.Intent.ACTION_VIEW);
			callLogIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			callLogIntent.setType("vnd.android.cursor.dir/calls");
			
			// With a component set, the system uses it directly; if that class is absent, the
			// catch below retries without it.
			callLogIntent.setComponent( new ComponentName(	"com.android.contacts" ,"com.android.contacts.DialtactsActivity" ) ) ;
			
			callLogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );					
			callLogIntent.setFlags( callLogIntent.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			try
			{
				pActivity.startActivity(callLogIntent);
			}
			catch ( ActivityNotFoundException anf )
			{
				//Maybe there is another package containing the same intent , try it with the generic intent (without component name).
				Intent callLogIntent1 = new Intent();
				callLogIntent1.setAction(android.content.Intent.ACTION_VIEW);
				callLogIntent1.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				callLogIntent1.setType("vnd.android.cursor.dir/calls");
				// This retry gets only EXCLUDE_FROM_RECENTS, without the task flags of the first
				// attempt.
				callLogIntent1.setFlags( callLogIntent1.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				pActivity.startActivity(callLogIntent1);
			}
			RETURN_VALUE = 1;
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else if( action_to_do == APP_LOAD_CALENDAR )
		{
			// Calendar launcher activity first, with one alternative component if it is absent.
			final Intent calendar_InAppIntent = new Intent( "android.intent.action.MAIN" );
			calendar_InAppIntent.addCategory( Intent.CATEGORY_LAUNCHER ) ;
			calendar_InAppIntent.setClassName( "com.android.calendar" , "com.android.calendar.LaunchActivity" );
			calendar_InAppIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
			calendar_InAppIntent.setFlags( calendar_InAppIntent.getFlags() |  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
			try
			{
				pActivity.startActivity(calendar_InAppIntent);
			}
			catch( ActivityNotFoundException anf  )
			{
				//pour l'application calendar HTC
				final Intent calendar_InAppIntent2 = new Intent( "android.intent.action.MAIN" );
				calendar_InAppIntent2.addCategory( Intent.CATEGORY_LAUNCHER ) ;
				calendar_InAppIntent2.setClassName( "com.htc.calendar" , "com.htc.calendar.MonthActivity" );
				calendar_InAppIntent2.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
				calendar_InAppIntent2.setFlags(calendar_InAppIntent2.getFlags() | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
				pActivity.startActivity(calendar_InAppIntent2);
				}
			RETURN_VALUE = 1;
			
			PFFavorsUtils.manageRequestAnswer( pActivity , RETURN_VALUE , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
		}
		else
		{
			// Reached for any code not handled above. It answers REQUEST_ANSWER_UNKNOWN_REQUEST,
			// which differs from the known-failed answer of action 0.
			PFFavorsUtils.log(TAG, "unknown action to load : >"+action_to_do);
			RETURN_VALUE = 0;
			PFFavorsUtils.manageRequestAnswer( pActivity , PFFavorsUtils.REQUEST_ANSWER_UNKNOWN_REQUEST , mRosenIF.findStringData( handle , PFFavorsUtils.KEY_REQUEST_ID ) );
			
		}
		
		
		
		// 1 or 0 as set by the branch taken; the request answer has already been sent by then.
		return RETURN_VALUE;
	}

	/**
	 * Finds the launcher entry whose label matches appName and returns {package, class}, or null.
	 * It makes three passes over the label-sorted list: exact match, then case-insensitive, then
	 * case-insensitive with spaces removed. For example, "my notes" first matches a label "My
	 * Notes" in pass two, and "MyNotes" matches it only in pass three. Within a pass, the first
	 * entry in sorted order wins.
	 */
	public static String[] findApplicationDetails(Activity activity, String appName) {
		// The array is always overwritten in both slots before it is returned, so its initial
		// strings never reach the caller.
		String[] RETURN_ARRAY_SEED = { "package", "class" };

		PackageManager pm = activity.getPackageManager();
		String packageName, className;

		// Intent to list applications
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		// Only activities that a home screen would list are considered. An app with several
		// launcher entries appears once per entry.
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Flag 0 applies no filtering beyond the intent match.
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
		// Sorting the list
		Collections.sort(resolveInfoList,
				new ResolveInfo.DisplayNameComparator(pm));

		// By this point the list has already been sorted, so this check guards only the loops
		// below.
		if (null != resolveInfoList) {
			int nb_apps = resolveInfoList.size();

			// Iterating through all applications of the device and searching
			// our class name
			ResolveInfo ri;
			String app_label;
			/////////////////////////
			////////METHODE 1////////
			/////////////////////////
			// Exact match
			for (int j = 0; j < nb_apps; j++) {
				ri = resolveInfoList.get(j);
				// Concatenating with "" turns the CharSequence label into a String so equals can
				// compare it.
				app_label = "" + ri.loadLabel(pm);
				if (app_label.equals(appName)) {
					// The package comes from the owning application and the class from the
					// activity itself. This is the pair that setClassName needs in main.
					packageName = ri.activityInfo.applicationInfo.packageName;
					className = ri.activityInfo.name;
					RETURN_ARRAY_SEED[0] = packageName;
					RETURN_ARRAY_SEED[1] = className;
					return RETURN_ARRAY_SEED;
				}
			}

			/////////////////////////
			////////METHODE 2////////
			/////////////////////////
			// Case insensitive match
			for (int j = 0; j < nb_apps; j++) {
				ri = resolveInfoList.get(j);
				app_label = "" + ri.loadLabel(pm);
				// toLowerCase uses the default locale, so case folding follows the device's
				// language rules.
				if (app_label.toLowerCase().equals(appName.toLowerCase())) {
					packageName = ri.activityInfo.applicationInfo.packageName;
					className = ri.activityInfo.name;
					RETURN_ARRAY_SEED[0] = packageName;
					RETURN_ARRAY_SEED[1] = className;
					return RETURN_ARRAY_SEED;
				}
			}
			/////////////////////////
			////////METHODE 3////////
			/////////////////////////
			// Case insensitive match ignoring spaces
			for (int j = 0; j < nb_apps; j++) {
				ri = resolveInfoList.get(j);
				app_label = "" + ri.loadLabel(pm);
				// Only the space character is removed; tabs and other whitespace still have to
				// match.
				if (app_label.toLowerCase().replace(" ", "").equals(appName
						.toLowerCase().replace(" ", ""))) {
					packageName = ri.activityInfo.applicationInfo.packageName;
					className = ri.activityInfo.name;
					RETURN_ARRAY_SEED[0] = packageName;
					RETURN_ARRAY_SEED[1] = className;
					return RETURN_ARRAY_SEED;
				}
			}

		}
		// Reached when all three passes fail or the list is null. Every installed label is then
		// logged so the expected spelling can be compared.
		PFFavorsUtils.log(TAG, "Error : application " + appName + " was not found on this device.");
		if (null != resolveInfoList) {
			int nb_apps = resolveInfoList.size();
			String app_label;
			PFFavorsUtils.log(TAG, "installed applications are :");
			for (int j = 0; j < nb_apps; j++) {
				app_label = "" + resolveInfoList.get(j).loadLabel(pm);
				PFFavorsUtils.log(TAG, "x\t>" + app_label + "<");
			}
		}
		// A null return makes main send REQUEST_ANSWER_KNOWN_FAILED.
		return null;
	}

}
