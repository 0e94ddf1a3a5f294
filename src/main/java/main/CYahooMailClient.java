/*
 * Runs a mobile mail client as a MIDP MIDlet. startApp builds the shared commands and every screen
 * once, shows a splash screen, and starts analytics, crash reporting and a repeating update check.
 * Screens call back into this object to switch displays, to track the selected folder and message
 * through folderIndex and messageIndex, and to start server work. Each JSON-RPC method writes its
 * body into the one shared rpcBuffer, records its code in lastRpcCode and hands both to a worker
 * thread that answers a ResponseListener. The parse methods turn reply bytes back into folders,
 * messages, contacts and errors, and parseFolders also fixes the order of system folders and the
 * static index fields the rest of the app reads.
 */
package main;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.RecordStoreQueue;
import unnamed.CheckableItem;
import unnamed.FolderNode;
import unnamed.FolderItem;
import unnamed.CaptchaForm;
import unnamed.ComposeScreen;
import unnamed.ContactListScreen;
import unnamed.FolderListScreen;
import unnamed.HelpScreen;
import unnamed.LoginForm;
import unnamed.MessageForm;
import unnamed.MailListScreen;
import unnamed.InboxScreen;
import unnamed.MoveMessageForm;
import unnamed.MoveMessagesForm;
import unnamed.UsageReporter;
import unnamed.ReportProblemScreen;
import unnamed.SearchScreen;
import unnamed.TextSearchForm;
import unnamed.MessageListForm;
import unnamed.WebSearchScreen;
import unnamed.SettingsScreen;
import unnamed.SplashCanvas;
import unnamed.TermsScreen;
import unnamed.MailListItem;
import unnamed.AttachmentItem;
import unnamed.Localizer;
import unnamed.LocaleSettings;
import unnamed.UpdateChecker;
import unnamed.StringUtil;
import unnamed.StringReplacer;
import unnamed.ConfirmDialog;
import unnamed.ItemCanvas;
import unnamed.AnimatedImageItem;
import unnamed.TextItem;
import unnamed.HttpClient;
import unnamed.MailHeaderItem;
import unnamed.TextFonts;
import unnamed.MailLog;
import unnamed.UpdateNotifier;
import unnamed.ObjectList;
import unnamed.ListNode;
import unnamed.RequestParams;
import unnamed.AnalyticsException;
import unnamed.Analytics;
import unnamed.Environment;
import unnamed.RecordInputStream;
import unnamed.RecordOutputStream;
import unnamed.MailCache;
import unnamed.AccountState;
import unnamed.LoginThread;
import unnamed.JsonRpcThread;
import unnamed.AttachmentDownloader;
import unnamed.PartDownloader;
import unnamed.AttachmentUploader;
import unnamed.ContactSearchThread;
import unnamed.AddressBookThread;
import unnamed.AppConfig;
import unnamed.ResponseListener;
import unnamed.FolderInfo;
import unnamed.MailFlags;
import unnamed.JsonArray;
import unnamed.JsonException;
import unnamed.JsonObject;

public class CYahooMailClient extends MIDlet implements CommandListener, ResponseListener {

    public static String accountName = "";
    /**
     * Set by storeSession and setSessionToken, and read from other classes through the static
     * accessors sessionTokenOf and userNameOf.
     */
    private String sessionToken, userName;
    public String loginName = null;
    /**
     * buildHeaders and sendFeedback join cookie and cookieSuffix with ";" into one Cookie header
     * value, so both must be set before any request is built.
     */
    public String cookie = null;
    public String cookieSuffix = null;
    /**
     * Appended after "&" to the query string of the chats request that parseFolders sends itself.
     */
    public String appId = null;
    /**
     * deferCommand defers a command to a login thread only while this equals 2, which is the
     * starting value.
     */
    public int threadMode = 2;
    /**
     * Assigned in startApp; the static showScreen and every dialog call use it, so nothing can be
     * shown before startApp has run.
     */
    public static Display display;

    public LoginForm loginForm;
    public FolderListScreen folderScreen;
    public MailListScreen mailListScreen;
    public MessageForm messageForm;
    public CaptchaForm captchaForm;
    public ComposeScreen composeScreen;
    private SplashCanvas splashScreen;
    public MoveMessageForm moveMessageForm;
    public SearchScreen searchScreen;
    private WebSearchScreen webSearchScreen;
    public MessageListForm messageListScreen;
    public TextSearchForm textSearchForm;
    public InboxScreen inboxScreen;
    public MoveMessagesForm moveMessagesForm;
    private SettingsScreen settingsScreen;
    public TermsScreen termsScreen;
    public ContactListScreen contactListScreen;
    public ReportProblemScreen feedbackScreen;
    public HelpScreen helpScreen;
    private Alert alert;
    public Command exitCommand, signOutCommand, helpCommand, settingsCommand, searchWebCommand;
    public Command aboutCommand;
    private Command yesCommand, noCommand, cancelCommand;
    /**
     * Only the two-argument showScreen updates this. showAlert, the No command and openUrl all
     * return to it, so screens shown by a bare display.setCurrent do not become the return target.
     */
    public Displayable currentScreen = null;
    /**
     * Decides whether Exit asks for confirmation; sign-out sets it back to false.
     */
    public boolean isLoggedIn = false;    
    /**
     * Root node whose children array is indexed by folderIndex; sign-out sets it to null, and
     * openFolder dereferences it without a null check.
     */
    public FolderNode folderList;
    public CheckableItem messageList;
    /**
     * -1 means nothing is selected. messageIndex also fixes the page shown, because pages hold 25
     * messages each.
     */
    public int folderIndex, messageIndex;
    /**
     * Filled by initEntities in startApp and read by htmlToText, so HTML message parts can only be
     * converted after startApp.
     */
    private Hashtable htmlEntities;

    /**
     * Formats a millisecond time using positional flags in SettingsScreen.languageTag: character 0
     * picks the date order, 1 the zero-padding of day and month, 2 a two-digit year, 3 the date
     * separator, 4 a trailing separator, 5 a 12-hour clock, 6 a padded hour and 7 the time
     * separator. With todayAsTime, a date on the current day yields only the time, any other date
     * yields only the date. appendTime then adds a space and the time in both cases.
     */
    public static String formatDate( long date, boolean todayAsTime, boolean appendTime) {
        String dateFormat = SettingsScreen.languageTag;
        String amPm = null;
        Calendar calendar = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        calendar.setTime(new Date(date));
        String formatted = "";
        if (todayAsTime && calendar.get(Calendar.DATE) == today.get(Calendar.DATE) && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            // Character 7 separates hour and minute; character 5 'F' selects the 12-hour clock and
            // character 6 'T' pads hours below ten with a zero.
            char c = dateFormat.charAt(7);
            if (dateFormat.charAt(5) == 'F') {
                // Calendar.HOUR runs 0 to 11, so 14:07 gives 2, padded to "02" when padding is on.
                if (calendar.get(Calendar.HOUR) < 10 && dateFormat.charAt(6) == 'T') {
                    formatted = "0" + String.valueOf(calendar.get(Calendar.HOUR));
                } else {
                    formatted = String.valueOf(calendar.get(Calendar.HOUR));
                }
                // The 12-hour clock shows the hour 0 as 12.
                if (calendar.get(Calendar.HOUR) == 0) {
                    formatted = "12";
                }

                if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                    amPm = Localizer.getText("KTextAM");
                } else {
                    amPm = Localizer.getText("KTextPM");
                }     
            } else {
                // The 24-hour branch uses HOUR_OF_DAY (0 to 23); 9:05 with padding and ':' as
                // character 7 becomes "09:05".
                if (calendar.get(Calendar.HOUR_OF_DAY) < 10 && dateFormat.charAt(6) == 'T') {
                    formatted = "0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                } else {
                    formatted = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                }
            }

            // Minutes are padded whatever the flags say, so 9:05 never shows as "9:5".
            if (calendar.get(Calendar.MINUTE) < 10) {
                formatted += c + "0" + String.valueOf(calendar.get(Calendar.MINUTE));
            } else {
                formatted += c + String.valueOf(calendar.get(Calendar.MINUTE));
            }

            // amPm is only set in the 12-hour branch, so 24-hour output gets no suffix and no
            // trailing space.
            formatted += (amPm == null) ? "" : " " + amPm;
        } else {
            // The date path reads characters 0 to 3 unconditionally, so the tag must hold at least
            // four characters here and eight whenever a time is produced.
            char separator = dateFormat.charAt(3);
            char dateType = dateFormat.charAt(0);
            boolean longYear = false;
            // Character 4 is only read when the tag is longer than four characters; 'T' there
            // appends one more separator after the last field.
            if (dateFormat.length() > 4) {
                if (dateFormat.charAt(4) == 'T') {
                    longYear = true;
                }
            }
            int dayOfMonth = calendar.get(Calendar.DATE);
            // The day is padded when character 1 is 'T' or 'D', the month when it is 'T' or 'M'.
            // With 'D', 5 March gives day "05" but month "3".
            String day = ((dateFormat.charAt(1) != 'T' && dateFormat.charAt(1) != 'D') || dayOfMonth >= 10 ? "" : "0") + dayOfMonth;
            int monthNumber = calendar.get(Calendar.MONTH) + 1;
            String month = ((dateFormat.charAt(1) != 'T' && dateFormat.charAt(1) != 'M') || monthNumber >= 10 ? "" : "0") + monthNumber;
            String year = Integer.toString((calendar.get(Calendar.YEAR)));
            // Character 2 'F' keeps only the last two digits, so 2009 becomes "09".
            if (dateFormat.charAt(2) == 'F') {
                year = year.substring(year.length() - 2);
            }

            // 'L' puts the day first, 'M' the month first, and any other character the year first.
            // For 5 March 2009 with characters L, T, F and '.', the result is "05.03.09"; a
            // different first character would give "09.03.05".
            if (dateType == 'L') {
                formatted = formatted + day + separator + month + separator + year;
            } else if (dateType == 'M') {
                formatted = formatted + month + separator + day + separator + year;
            } else {
                formatted = formatted + year + separator + month + separator + day;
            }

            if (longYear) {
                formatted = formatted + separator;
            }
        }
        // The appended time always starts with a space. In 12-hour mode the hour 0 prints as "
        // 12", and 14:07 with padding and ':' gives " 02:07" followed by a space and the localized
        // PM text.
        if (appendTime) {
            char separator = dateFormat.charAt(7);
            if (dateFormat.charAt(5) == 'F') {
                if (calendar.get(Calendar.HOUR) == 0) {
                    formatted += " 12";
                } else if (calendar.get(Calendar.HOUR) < 10 && dateFormat.charAt(6) == 'T') {
                    formatted += " 0" + String.valueOf(calendar.get(Calendar.HOUR));
                } else {
                    formatted += " " + String.valueOf(calendar.get(Calendar.HOUR));
                }

                if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                    amPm = Localizer.getText("KTextAM");
                } else {
                    amPm = Localizer.getText("KTextPM");
                }
            } else {
                if (calendar.get(Calendar.HOUR_OF_DAY) < 10 && dateFormat.charAt(6) == 'T') {
                    formatted += " 0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                } else {
                    formatted += " " + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                }
            }

            if (calendar.get(Calendar.MINUTE) < 10) {
                formatted += separator + "0" + String.valueOf(calendar.get(Calendar.MINUTE));
            } else {
                formatted = formatted + separator + String.valueOf(calendar.get(Calendar.MINUTE));
            }

            if (amPm == null) {
                amPm = "";
            } else {
                amPm = " " + amPm;
            }

            formatted += amPm;
        }
        return formatted;
    }

    // Formats a date with a pattern built from tokens such as (ee), (dd), (mmmm), (yyyy), (hh), (mm) and (a)
    public static String formatDatePattern(long date) {
        // Formats a date by filling tokens in SettingsScreen.languageValue. The pattern is
        // lower-cased first, so tokens stored in upper case still match.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));
        String formatted = "";
        String dateFormat = SettingsScreen.languageValue.toLowerCase();
        String day = "";
        String year = "";
        // Weekday and month names come from fixed Localizer keys; Sunday and December are the
        // fall-through cases of their chains.
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        String dayTitle = "";
        if (weekDay == Calendar.MONDAY) {
            dayTitle = Localizer.getText("KTextMon");
        } else if (weekDay == Calendar.TUESDAY) {
            dayTitle = Localizer.getText("KTextTue");
        } else if (weekDay == Calendar.WEDNESDAY) {
            dayTitle = Localizer.getText("KTextWed");
        } else if (weekDay == Calendar.THURSDAY) {
            dayTitle = Localizer.getText("KTextThu");
        } else if (weekDay == Calendar.FRIDAY) {
            dayTitle = Localizer.getText("KTextFri");
        } else if (weekDay == Calendar.SATURDAY) {
            dayTitle = Localizer.getText("KTextSat");
        }   else {
            dayTitle = Localizer.getText("KTextSun");
        }
        int month = calendar.get(Calendar.MONTH);
        String monthName = "";
        if (month == Calendar.JANUARY) {
            monthName = Localizer.getText("KTextJan");
        } else if (month == Calendar.FEBRUARY) {
            monthName = Localizer.getText("KTextFeb");
        } else if (month == Calendar.MARCH) {
            monthName = Localizer.getText("KTextMar");
        } else if (month == Calendar.APRIL) {
            monthName = Localizer.getText("KTextApr");
        } else if (month == Calendar.MAY) {
            monthName = Localizer.getText("KTextMay");
        } else if (month == Calendar.JUNE) {
            monthName = Localizer.getText("KTextJun");
        } else if (month == Calendar.JULY) {
            monthName = Localizer.getText("KTextJul");
        } else if ( month == Calendar.AUGUST) {
            monthName = Localizer.getText("KTextAug");
        } else if ( month == Calendar.SEPTEMBER) {
            monthName = Localizer.getText("KTextSep");
        } else if (month == Calendar.OCTOBER) {
            monthName = Localizer.getText("KTextOct");
        } else if (month == Calendar.NOVEMBER) {
            monthName = Localizer.getText("KTextNov");
        } else {
            monthName = Localizer.getText("KTextDec");
        }
        int dayOfMonth = calendar.get(Calendar.DATE);
        // The day is padded only when "(dd)" occurs anywhere in the pattern, and the same string
        // later fills both "(d)" and "(dd)".
        day = (dayOfMonth < 10 && dateFormat.indexOf("(dd)") >= 0 ? "0" : "") + dayOfMonth;
        year = "" + calendar.get(Calendar.YEAR);
        String amPm = "";
        String shortHour;
        // The 12-hour clock is chosen when "(a)" occurs after the first character. Because the
        // tests use > 0, a pattern that begins with "(a)" or "(hh)" is treated as if that token
        // were absent.
        if (dateFormat.indexOf("(a)") > 0) {
            if (calendar.get(Calendar.HOUR) < 10 && dateFormat.indexOf("(hh)") > 0) {
                shortHour = "0" + String.valueOf(calendar.get(Calendar.HOUR));
            } else {
                shortHour = String.valueOf(calendar.get(Calendar.HOUR));
            }
            // The 12-hour clock shows the hour 0 as 12.
            if (calendar.get(Calendar.HOUR) == 0) {
                shortHour = "12";
            }
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                amPm = Localizer.getText("KTextAM");
            } else {
                amPm = Localizer.getText("KTextPM");
            }
        } else {
            if (calendar.get(Calendar.HOUR_OF_DAY) < 10 && dateFormat.indexOf("(hh)") > 0) {
                shortHour = "0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            } else {
                shortHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            }
        }
        String paddedMinute = "";
        if (calendar.get(Calendar.MINUTE) < 10) {
            paddedMinute += "0" + String.valueOf(calendar.get(Calendar.MINUTE));
        } else {
            paddedMinute += String.valueOf(calendar.get(Calendar.MINUTE));
        }

        // The tokens do not overlap, so replacement order does not matter. For 14:07 on Thursday 5
        // March 2009, the pattern "(ee), (dd) (mmmm) (yyyy) (hh):(mm) (a)" becomes the weekday
        // text, "05", the month text, "2009", "02:07" and the PM text.
        formatted = dateFormat;
        formatted = StringReplacer.replaceAll(formatted, "(ee)", dayTitle);
        formatted = StringReplacer.replaceAll(formatted, "(d)", day);
        formatted = StringReplacer.replaceAll(formatted, "(dd)", day);
        formatted = StringReplacer.replaceAll(formatted, "(mmmm)", monthName );
        formatted = StringReplacer.replaceAll(formatted,"(yyyy)", year);
        formatted = StringReplacer.replaceAll(formatted,"(h)", shortHour);
        formatted = StringReplacer.replaceAll(formatted,"(hh)", shortHour);
        formatted = StringReplacer.replaceAll(formatted,"(mm)", paddedMinute);
        // "(a)" is filled only when it appears after the first character, matching the test that
        // chose the 12-hour clock.
        if (formatted.indexOf("(a)") > 0) {
            formatted = StringReplacer.replaceAll(formatted,"(a)", amPm);
        }
        return formatted;
    }

    /**
     * Sets the display only: currentScreen keeps its old value and onActivate is not called.
     */
    public static void showScreen(javax.microedition.lcdui.Displayable nextDisplayable) {
        display.setCurrent(nextDisplayable);
    }

    /**
     * With activate set, ItemCanvas screens get onActivate after becoming current. The screen is
     * recorded as currentScreen so alerts, No and openUrl come back to it.
     */
    public final void showScreen(Displayable nextDisplayable, boolean activate) {
        display.setCurrent(nextDisplayable);
        if (activate && nextDisplayable instanceof ItemCanvas) {
            ItemCanvas canvas = (ItemCanvas)nextDisplayable;
            canvas.onActivate();
        }
        this.currentScreen = nextDisplayable;
    }

    /**
     * The alert stays until dismissed; Display.setCurrent(Alert, Displayable) then returns to
     * currentScreen, so that field must be set to a real screen first.
     */
    public final void showAlert(String text, AlertType type) {
        alert = new Alert("", text, null, type);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, currentScreen);
    }

    /**
     * Text item of the latest progress dialog; the Cancel command relabels it.
     */
    private TextItem progressText;
    /**
     * Clears the shared cancel flag first, so a Cancel from an earlier request cannot abort this
     * one. The single loading indicator is moved to this dialog with setOwner; a failure while
     * appending it is ignored, so the dialog still shows without the animation. display.setCurrent
     * is used rather than showScreen, so currentScreen stays on the screen beneath.
     */
    public final void showProgress(String text, ItemCanvas owner) {
        HttpClient.userCancelled = Boolean.FALSE;
        ConfirmDialog view = new ConfirmDialog(owner, 1);
        progressText = new TextItem(text, 1);
        view.appendItem(progressText);

        loadingIndicator.setOwner(view);
        try {
            view.appendItem(loadingIndicator);
        } catch (Exception ignore) {
        }
        // Cancel is handled by this class's commandAction, which sets HttpClient.userCancelled and
        // relabels progressText.
        view.addCommand(cancelCommand);
        view.setCommandListener(this);
        display.setCurrent(view);
    }
    
    /**
     * Copy of the last SendMessage body, kept so retryWithCaptcha can resend it with verification
     * headers.
     */
    private StringBuffer lastSentRequest;
    /**
     * Static and loaded once per VM in startApp; it stays null if the image cannot be loaded.
     */
    private static AnimatedImageItem loadingIndicator; 

    /**
     * Set in startApp; sendFeedback and commandAction reach the client through it.
     */
    public static CYahooMailClient instance = null;
    public static String appVersion = "";
    public static String locale = null;
    public static int refreshInterval = 300000;
    public static int logMode = 1;
    public static String appCode = "APPCODE_PLACEHOLDER";
    public static String loginServer = "";
    public static Settings settings = new Settings();

    public static final class Settings {
        public boolean showPasswords;
    }

    /**
     * paused is false on first launch, so the whole set-up block runs. pauseApp sets it to true,
     * so a resume skips the block and keeps every screen and all session state. The update timer
     * is created once, on whichever start finds updateNotifier null.
     */
    public void startApp() {

        if (!paused) {
            instance = this;

            display = Display.getDisplay(this);
            paused = false;
            appVersion = getAppProperty("MIDlet-Version");

            TextFonts.initFonts(); 
            LocaleSettings.applyLocale();
            // Folder positions start at the values useDefaultOffsets gives without a chats folder;
            // parseFolders and setFolders adjust them after login.
            mobileDraftIndex = -1;
            spamIndex = 3;
            trashIndex = 4;
            if( loadingIndicator == null) {
               try {
                  loadingIndicator = new AnimatedImageItem(new Image[]{Image.createImage("/load/loading.png")});
               } catch (Exception e) { }
            }
            
            HttpClient.userCancelled = Boolean.FALSE;
            // The entity table must exist before any HTML message part reaches htmlToText.
            initEntities();
            // Command labels come from Localizer, so they are built after
            // LocaleSettings.applyLocale.
            signOutCommand = new Command(Localizer.getText("KCmdSignOut"), Command.SCREEN, 1);
            exitCommand = new Command(Localizer.getText("KCmdExit"), Command.EXIT, 1);
            helpCommand = new Command(Localizer.getText("KCmdHelp"), Command.SCREEN, 1);
            aboutCommand = new Command(Localizer.getText("KCmdAbout"), Command.SCREEN, 1);
            settingsCommand = new Command(Localizer.getText("KCmdSettings"), Command.SCREEN, 1);
            noCommand = new Command(Localizer.getText("KCmdNo"), Command.EXIT, 1);
            yesCommand = new Command(Localizer.getText("KCmdYes"), Command.OK, 1);
            cancelCommand = new Command(Localizer.getText("KCmdCancel"), Command.CANCEL, 1);
            searchWebCommand = new Command(Localizer.getText("KCmdSearchWeb"), Command.SCREEN, 1);
            // Every screen gets this client and is built once here; later code reads these fields
            // instead of creating screens.
            splashScreen = new SplashCanvas(this, false);
            loginForm = new LoginForm(this);
            folderScreen = new FolderListScreen(this);
            mailListScreen = new MailListScreen(this);
            messageForm = new MessageForm(this);
            captchaForm = new CaptchaForm(this);
            composeScreen = new ComposeScreen(this);
            moveMessageForm = new MoveMessageForm(this);
            searchScreen = new SearchScreen(this);
            webSearchScreen = new WebSearchScreen(this);
            messageListScreen = new MessageListForm(this);
            textSearchForm = new TextSearchForm(this);
            inboxScreen = new InboxScreen(this);
            moveMessagesForm = new MoveMessagesForm(this);
            settingsScreen = new SettingsScreen(this);
            helpScreen = new HelpScreen(this);
            termsScreen = new TermsScreen(this);
            contactListScreen = new ContactListScreen(this);
            feedbackScreen = new ReportProblemScreen(this);
            folderIndex = -1;
            messageIndex = -1;
            pendingCommand = null;
            rpcBuffer = new StringBuffer();
            
            // The notification player is prepared at start. Any failure leaves it null and
            // playNotification then builds it on demand.
            try {
                notificationPlayer = null;
                notificationStream = this.getClass().getResourceAsStream("/newmail.amr");
                notificationPlayer = Manager.createPlayer(notificationStream, "audio/amr");
                notificationPlayer.realize();
            } catch (Exception e){                
            }
            deviceId = StringUtil.createDeviceId();
            // analytics is static and set up once per VM. An init failure is only logged, and
            // begin is called regardless.
            if ( analytics == null ) {
               analytics = Analytics.create();
               Hashtable params = new Hashtable();
               params.put("appspid", "APPSPID_PLACEHOLDER");
               params.put("appname", getAppProperty("MIDlet-Name"));
               params.put("appvers", getAppProperty("MIDlet-Version"));
               params.put("devmode", Environment.devMode(2));
               try {
                  analytics.init(params, this);
               } catch (AnalyticsException ae) {
                  MailLog.logException( "CYahooMailClient:init", ae);
               }

               analytics.begin();
            }
            // Start the crash reporter engine
            UsageReporter.start(this, "CRASH_REPORTER_APP_ID");

            // The splash screen is shown with activation and told to move on to the main screen;
            // applySettings runs only after every screen field is assigned.
            showScreen(splashScreen, true);
            splashScreen.scheduleMainScreen();

            settingsScreen.applySettings();
        }
        // Checks for updates first after 5 seconds and then every 5 seconds at a fixed rate, all
        // with one shared UpdateNotifier.
        if ( updateNotifier == null) {
            updateNotifier = new UpdateNotifier();
            updateTimer = new Timer();
            updateTimer.scheduleAtFixedRate(new UpdateChecker(updateNotifier), 5000, 5000);
        }
         
        paused = false;
    }

    private boolean paused;
    public static int notifyCount = 0;
    /**
     * playNotification sets the VolumeControl level to ten times this, so the default 5 gives 50
     * on the 0 to 100 scale.
     */
    public static int notificationVolume = 5;
    /**
     * The player and the stream it reads are kept together, so the stream can be closed before the
     * player is rebuilt.
     */
    private Player notificationPlayer;
    private InputStream notificationStream;

    /**
     * Only flags the pause; no screen, timer or player is released.
     */
    public void pauseApp() {
        paused = true;
    }

    /**
     * Ends analytics and crash reporting; analytics is assumed non-null, which startApp ensures.
     */
    public void destroyApp(boolean unconditional) {
        analytics.close();
        UsageReporter.stop();
    }

    /**
     * Handles the app-wide commands. The confirmation and progress dialogs built here register
     * this object as their listener, so their Yes, No and Cancel also arrive here.
     */
    public void commandAction(final javax.microedition.lcdui.Command command, final javax.microedition.lcdui.Displayable disp) {

        if (command == exitCommand) {
            RequestParams event = new RequestParams();
            event.put("click", "Exit");
            analytics.track(event );

            // A logged-in user must confirm. ItemCanvas screens get an in-canvas dialog, other
            // screens a standard Alert, and both route Yes and No back to this method.
            if (isLoggedIn) {
                if (disp instanceof ItemCanvas) {
                    ItemCanvas view = (ItemCanvas) disp;
                    ConfirmDialog dialog = view.showMessageWithCommands(Localizer.getText("KTextExitConfirmation"), yesCommand, noCommand);
                    dialog.setCommandListener(this);
                } else {
                    Alert a = new Alert("Confirmation", Localizer.getText("KTextExitConfirmation"), null, AlertType.CONFIRMATION);
                    a.addCommand(noCommand);
                    a.addCommand(yesCommand);
                    a.setTimeout(Alert.FOREVER);
                    a.setCommandListener(this);
                    display.setCurrent(a);
                }


            } else {
                // Without a login there is nothing to lose, so Exit is treated as already
                // confirmed.
                commandAction(yesCommand, disp);
            }
        } else if (command == signOutCommand) {
            RequestParams event = new RequestParams();
            event.put("click", "Logout");
            analytics.track(event );
            // The refresh timer is stopped before folderList is cleared, so no timed refresh runs
            // against a missing folder list.
            folderScreen.stopRefreshTimer();

            // With remember-me unchecked, the typed credentials and the stored login state are
            // wiped; with it checked they survive for the next login.
            if (!loginForm.rememberMeBox.checked) {
                loginForm.passwordField.setText("");
                loginForm.usernameField.setText("");
                AccountState.clearState();
                MailCache.clearLogin();
            }
            folderList = null;
            isLoggedIn = false;

            MailHeaderItem.showMailIcon = false;
            MailHeaderItem.showPostbox = false;
            loginForm.clearOnEdit = false;

            showScreen(loginForm, true);
            Hashtable dim = new Hashtable();
            analytics.update(dim);
        } else if (command == yesCommand) {

            // While the mailbox is still being updated, a waiting dialog is shown and this thread
            // polls the flag every 200 ms; once it clears, the method re-enters with Yes and
            // exits. Interruptions are ignored.
            if (loginForm.updatingMailbox) {
                String message = Localizer.getText("KTextExit");
                // The waiting dialog belongs to the owner of a ConfirmDialog, to the canvas
                // itself, or to folderScreen when neither applies.
                ItemCanvas view = disp instanceof ConfirmDialog ? ((ConfirmDialog) disp).getOwner() : disp instanceof ItemCanvas ? (ItemCanvas) disp : folderScreen;
                ConfirmDialog dialog = new ConfirmDialog(view, 1);
                TextItem textItem = new TextItem(message, 1);
                dialog.appendItem(textItem);

                loadingIndicator.setOwner(dialog);
                try {
                    dialog.appendItem(loadingIndicator);
                } catch(Exception ignore) { }
                // The dialog's only command is a BACK command with an empty label.
                dialog.addCommand(new Command("", Command.BACK, 1));
                display.setCurrent(dialog);
                while (loginForm.updatingMailbox) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                commandAction(yesCommand, disp);
            } else {
                // Actual exit: stop timed refreshes, close analytics and crash reporting through
                // destroyApp, then tell the platform the MIDlet is done.
                folderScreen.stopRefreshTimer();
                destroyApp(false);
                notifyDestroyed();
            }
        } else if (command == noCommand) {
            // No drops the confirmation and returns to currentScreen.
            display.setCurrent(currentScreen);
        } else if (command == cancelCommand) {
            // Only sets the shared cancel flag that showProgress cleared; the label tells the user
            // the request is being cancelled.
            HttpClient.userCancelled = Boolean.TRUE;
            progressText.text = Localizer.getText("KTextCancelling");
        } else if (command == settingsCommand) {
            // The settings screen is given currentScreen before it is shown, so it knows which
            // screen to return to.
            settingsScreen.show(currentScreen);
            showScreen(settingsScreen, true);
        } else if (command == searchWebCommand) {
             webSearchScreen.prepare();
             showScreen(instance.webSearchScreen, true);
        } else if (command == helpCommand) {
             helpScreen.showHelpList(currentScreen);
             showScreen( helpScreen, true);
        } else if (command == aboutCommand) {
            // The About alert shows the MIDlet name and the version read in startApp.
            showAlert(getAppProperty("MIDlet-Name") + " " + appVersion, AlertType.INFO);
        }
    }

    public boolean refreshing;

    /**
     * Returns null when there is no folder list, no selection (-1), no children array, or an index
     * past its end.
     */
    public final FolderNode getCurrentFolder() {
        if (folderList != null && folderIndex != -1) {
            if (folderList.children == null) {
              return null;
            }
            if(folderIndex < folderList.children.length) {
              return folderList.children[folderIndex];
            }
        }
        return null;
    }

    /**
     * Selects a folder and reports through listener. A bad index only shows an alert. Selecting
     * resets messageIndex to -1, so no message stays chosen from the previous folder.
     */
    public final void openFolder(int index, boolean force, ResponseListener listener) {
        // folderList itself must be non-null here; only its children array is checked.
        if ((folderList.children == null) || (index < 0) || (index >= folderList.children.length)) {
          showAlert(Localizer.getText("KTextNoFolder"), AlertType.ERROR );
          return;
        }

        folderIndex = index;
        messageIndex = -1;
        // Messages are fetched from the first one when none are cached or when force is set.
        if (folderList.children[folderIndex].messages == null || force) {
            FolderInfo folder = folderList.children[folderIndex].info.folder;
            try {
                listMessages(folder, 0, listener);
            } catch (Exception ex) {
                showAlert(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}), AlertType.ERROR);
            }
        } else {
            try {
                // For a cached folder the listener is told at once with no error, no data and code
                // 3, the same code listMessages hands to its request thread.
                listener.onResponse(null, null, 3);
            } catch (Exception ex) {
                showAlert(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}), AlertType.ERROR);
            }
        }
    }

    /**
     * Pages hold 25 messages, the batch size listMessages asks for; messageIndex 57 lies on page 2
     * and -1 counts as page 0.
     */
    public final int getPageIndex() {
        if (messageIndex >= 0) {
            return messageIndex / 25;
        } else {
            return 0;
        }
    }

    /**
     * Returns false only when fewer than 25 loaded messages lie at or after the page start and the
     * server count exceeds the loaded number. With 30 loaded, a count of 100 and page 1, 30 - 25 =
     * 5 < 25 and 100 > 30 give false. Without a folder or messages it returns true.
     */
    public final boolean hasMorePages(int pageIndex) {
        FolderNode folder = getCurrentFolder();
        if (folder != null && folder.messages != null) {
            if ((folder.messages.length - pageIndex * 25) < 25 && folder.info.count > folder.messages.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * The last page is (count - 1) / 25, so a count of 60 has pages 0 to 2 and moving on from page
     * 1 sets messageIndex to 50. A count of 0 gives last page 0 through integer division, so
     * nothing advances.
     */
    public final boolean advancePage() {
        FolderNode folder = getCurrentFolder();
        if (folder != null && folder.messages != null && getPageIndex() < ((folder.info.count - 1) / 25)) {
            messageIndex = (getPageIndex() + 1) * 25;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when there is no folder, no loaded messages, no selection, or the index is past
     * the loaded messages.
     */
    public final MailListItem getCurrentMessage() {
        FolderNode folder = getCurrentFolder();
        if (folder != null && folder.messages != null) {
            if (messageIndex != -1 && messageIndex < folder.messages.length) {
                return folder.messages[messageIndex];
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Fetches the next batch (up to 25) starting right after the loaded messages, and only when
     * the server count differs from the number loaded.
     */
    public final void loadAllMessages(ResponseListener listener) {
        FolderNode folder = getCurrentFolder();
        if (folder != null && folder.messages != null && folder.info.count != folder.messages.length) {
            try {
                listMessages(folder.info.folder, folder.messages.length, listener);
            } catch (Exception ex) {
                showAlert(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}), AlertType.ERROR);
            }
        }
    }

    /**
     * Selects a message by index within the loaded messages and returns true when a fetch started
     * or the listener was told. An out-of-range index changes nothing and returns false.
     */
    public final boolean selectMessage(int index, ResponseListener listener) {
        boolean selected = false;
        if (folderIndex >= 0 && folderList.children != null && folderIndex < folderList.children.length
                && index >= 0 && folderList.children[folderIndex].messages != null && index < folderList.children[folderIndex].messages.length) {
            messageIndex = index;
            try {
                // parts is null until the message body has been fetched. An unfetched message goes
                // to the server; a fetched one is reported at once with code 4, the code
                // getMessage sends.
                if (getCurrentMessage().parts == null) {
                    getMessage(getCurrentFolder().info.folder, getCurrentMessage().messageId, listener);
                    selected = true;
                } else {
                    selected = true;
                    listener.onResponse(null, null, 4);
                }
            } catch (Exception ex) {
                showAlert(Localizer.format("KTextGenericError", new Object[]{ex.getMessage()}), AlertType.ERROR);
            }
        }
        return selected;
    }

    /**
     * Moving past the last loaded message fails the bounds check in selectMessage and returns
     * false.
     */
    public final boolean nextMessage(ResponseListener listener) {
        return selectMessage(messageIndex + 1, listener);
    }

    /**
     * From the first message this asks for -1, which selectMessage rejects.
     */
    public final boolean previousMessage(ResponseListener listener) {
        return selectMessage(messageIndex - 1, listener);
    }

    /**
     * Keeps messageIndex valid after a removal: -1 when the folder has no array left, otherwise
     * pulled back to the new last index. Removing index 9 of 10 leaves 9 messages and index 8.
     */
    public final void removeCurrentMessage() {
        FolderNode folder = getCurrentFolder();
        if (folder != null) {
            folder.removeMessageAt(messageIndex);
            if (folder.messages == null) {
                messageIndex = -1;
            } else if (messageIndex >= folder.messages.length) {
                messageIndex = folder.messages.length - 1;
            }
        }
    }

    /**
     * Positions of the special folders inside folderList.children. A negative mobileDraftIndex
     * means there is no mobile draft folder, and a negative conversationIndex (parseFolders uses
     * -99) means there is no chats folder.
     */
    public static int inboxIndex, conversationIndex, sentIndex, draftIndex, mobileDraftIndex = -1, spamIndex = 3, trashIndex = 4;
    public static int sortNone = 0;
    public static int sortByDate = 1;
    /**
     * Created in startApp by StringUtil.createDeviceId and read through deviceIdOf.
     */
    private String deviceId;

    /**
     * With a mobile draft folder after the drafts, spam and trash move one place back. Without a
     * chats folder that gives 3, 4 and 5, with one 4, 5 and 6.
     */
    public static void useMobileDraftOffsets() {
        if (conversationIndex < 0) {
            mobileDraftIndex = 4 - 1;
            spamIndex = 5 - 1;
            trashIndex = 6 - 1;
        } else {
            mobileDraftIndex = 5 - 1;
            spamIndex = 6 - 1;
            trashIndex = 7 - 1;
        }
    }

    /**
     * Without a mobile draft folder, spam and trash sit at 3 and 4, or at 4 and 5 when a chats
     * folder takes position 1.
     */
    public static void useDefaultOffsets() {
        if (conversationIndex < 0) {
            // no chats folder
            mobileDraftIndex = -1;
            spamIndex = 4 - 1;
            trashIndex = 5 - 1;
        } else {
            // chats folder present
            mobileDraftIndex = -1;
            spamIndex = 5 - 1;
            trashIndex = 6 - 1;
        }
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the platform can handle the
     * request, so the app shuts down first. Otherwise the current screen is shown again.
     */
    public final void openUrl(String url) {
        try {
           boolean mustExit = platformRequest(url);
           if (mustExit) {
              destroyApp(false);
              notifyDestroyed();
              platformRequest(url);
           } else {
              display.setCurrent(currentScreen);
           }
        } catch (Exception e) {
            // On failure the error is shown on currentScreen, which must be an ItemCanvas for the
            // cast to work.
            display.setCurrent(currentScreen);
            ((ItemCanvas) currentScreen).showMessage(Localizer.format("KTextGenericError", new Object[]{e.getMessage()}));
        }
    }

    /**
     * Same as openUrl, but a ConnectionNotFoundException reaches the caller and the display is
     * left unchanged when no exit is needed.
     */
    public final void openUrlStrict(String url) throws javax.microedition.io.ConnectionNotFoundException {
       boolean mustExit = platformRequest(url);
       if (mustExit) {
           destroyApp(false);
           notifyDestroyed();
           platformRequest(url);
       }
    }

    /**
     * Starts a new LoginThread that reports to listener.
     */
    public final void startLoginThread(ResponseListener listener) {
        new LoginThread(this, listener).start();
    }

    /**
     * Command held back by deferCommand until dispatchDeferred runs it.
     */
    private Command pendingCommand;
    /**
     * Stores the command. In thread mode 2 it starts a login thread and returns false, so the
     * caller must not run the command now; dispatchDeferred runs it later. In any other mode it
     * returns true and the caller goes on at once.
     */
    public final boolean deferCommand(javax.microedition.lcdui.Command command, ResponseListener listener) {
        pendingCommand = command;
        if (threadMode == 2) {
            startLoginThread(listener);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the stored command on listener and then clears it; called without a prior deferCommand,
     * the listener receives a null command.
     */
    public final void dispatchDeferred(javax.microedition.lcdui.CommandListener listener, javax.microedition.lcdui.Displayable disp) {
        listener.commandAction(pendingCommand, disp);
        pendingCommand = null;
    }

    /**
     * Shared builder for every JSON-RPC body. Each request method empties it first; delete clamps
     * an end past the length, so passing the capacity clears it completely. The body is turned
     * into a String before the thread starts, so reusing the buffer later does not change a
     * request already sent.
     */
    private StringBuffer rpcBuffer = null;
    /**
     * Code of the request most recently built, which is also the code handed to its request
     * thread.
     */
    public int lastRpcCode = 0;

    /**
     * Puts Cookie and the JSON Content-Type first and copies extra headers after them in order;
     * one extra header gives a three-row array, and null adds none.
     */
    public final String[][] buildHeaders(String[][] extraHeaders) {
        int offset = 0;
        if (extraHeaders != null) {
            offset = extraHeaders.length;
        }
        String[][] headers = new String[offset + 2][2];
        headers[0][0] = "Cookie";
        headers[0][1] = this.cookie + ";" + this.cookieSuffix;
        headers[1][0] = "Content-Type";
        headers[1][1] = "application/json;charset=utf-8";
        for (int i = 0; i < offset; i++) {
            headers[i + 2][0] = extraHeaders[i][0];
            headers[i + 2][1] = extraHeaders[i][1];
        }
        return headers;
    }

    /**
     * Each call starts its own JsonRpcThread with the body, optional extra headers, listener and
     * code.
     */
    private void startRpc(String body, String[][] extraHeaders, int rpcCode, final ResponseListener listener) {
        new JsonRpcThread(this, extraHeaders, body, listener, rpcCode).start();
    }

    /**
     * Each transfer starts its own worker thread and does not touch rpcBuffer.
     */
    public final void downloadAttachment(String folderId, String mid, String partId, String name, ResponseListener listener) {
        new AttachmentDownloader(this, mid, folderId, partId, name, this, listener).start();
    }

    public final void downloadPart(String folderId, String mid, String partId, ResponseListener listener) {
        new PartDownloader(this, mid, folderId, partId, listener).start();
    }

    public final void uploadAttachment(AttachmentItem attachment, ResponseListener listener) {
        new AttachmentUploader(this, attachment, listener).start();
    }

    /**
     * Escapes five markup characters into entity names without a trailing semicolon, URL-encodes
     * the result into the query string and posts it. The listener, if any, always gets code 29
     * with either null or the exception that stopped the upload.
     */
    public final void sendFeedback(String feedback, boolean addLog, ResponseListener listener) {
        String[][] replacement = new String[5][2];
        replacement[0][0] = "&";
        replacement[0][1] = "&amp";
        replacement[1][0] = "\"";
        replacement[1][1] = "&quot";
        replacement[2][0] = "'";
        replacement[2][1] = "&#039";
        replacement[3][0] = "<";
        replacement[3][1] = "&lt";
        replacement[4][0] = ">";
        replacement[4][1] = "&gt";
        StringBuffer replacedFeedback = new StringBuffer();
        // Each character is checked against the five replacements and copied unchanged when none
        // matches, so "a<b" becomes "a&ltb".
        for (int k = 0; k < feedback.length(); k++) {
            boolean found = false;
            for (int j = 0; j < replacement.length; j++) {
                if (feedback.charAt(k) == replacement[j][0].charAt(0)) {
                    replacedFeedback.append(replacement[j][1]);
                    found = true;
                    break;
                }
            }
            if (!found) {
                replacedFeedback.append(feedback.charAt(k));
            }
        }

        String escapedFeedback = replacedFeedback.toString();
        Exception e = null;
        try {
            StringBuffer url = new StringBuffer();
            url.append("?intl=").append(locale);
            url.append("&f=").append("YahooMail.log");
            url.append("&bn=").append(instance.getAppProperty("MIDlet-Version"));
            url.append("&r=").append(StringUtil.urlEncode(escapedFeedback));
            url.append("&vid=").append("603");
            url.append("&ctg=").append("50");
            url.append("&sctg=").append("1605");

            String[][] headers = new String[2][2];
            headers[0][0] = "Content-Type";
            headers[0][1] = "text/plain";
            headers[1][0] = "Cookie";
            headers[1][1] = this.cookie + ";" + this.cookieSuffix;

            // With addLog set and log records present, the upload goes through the socket helper;
            // otherwise a fixed placeholder text is posted as the body.
            if (addLog && MailLog.recordCount != 0) {
                HttpClient.httpPostSocket("socket://submit.msg.yahoo.com:80",
                        "/upload" + url.toString(),
                        headers, null, null, null, true);
            } else {
                String inputData = "No data provided";
                HttpClient.httpPost("http://submit.msg.yahoo.com/upload" + url.toString(), headers, inputData.getBytes("UTF-8"));
            }
        } catch (Exception exception) {
            e = exception;
        }

        if (listener != null) {
            listener.onResponse(e, null, 29);
        }
    }

    /**
     * Sends the same ListFolders body as reloadFolders; only the code differs, 2 here and 27
     * there.
     */
    public final void listFolders(ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"ListFolders\",\"params\":[{}]}");
        lastRpcCode = 2;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    public final void reloadFolders(ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"ListFolders\",\"params\":[{}]}");
        lastRpcCode = 27;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Asks for the user data with code 26.
     */
    public final void getUserData(ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"GetUserData\",\"params\":[{}]}");
        lastRpcCode = 26;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Requests up to 25 message entries from position start; startMid and numMid stay 0. For start
     * 25 the body holds "startInfo":25 and the folder's id.
     */
    private void listMessages(FolderInfo folder, long start, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"ListMessages\",\"params\":[");
        rpcBuffer.append("{\"startMid\":0,");
        rpcBuffer.append("\"startInfo\":");
        rpcBuffer.append(start);
        rpcBuffer.append(",");
        rpcBuffer.append("\"numMid\":0,");
        rpcBuffer.append("\"numInfo\":");
        rpcBuffer.append(25);
        rpcBuffer.append(",");
        rpcBuffer.append("\"fid\":\"");
        rpcBuffer.append(folder.folderId);
        rpcBuffer.append("\"}]}");
        lastRpcCode = 3;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * The folder id is optional, and message text is requested truncated at 16384.
     */
    public final void getMessage(FolderInfo folder, String mid, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"GetMessage\",\"params\":[{");
        if (folder != null) {
            rpcBuffer.append("\"fid\":\"");
            rpcBuffer.append(folder.folderId);
            rpcBuffer.append("\",");
        }
        rpcBuffer.append("\"truncateAt\":");
        rpcBuffer.append(16384);
        rpcBuffer.append(",");
        rpcBuffer.append("\"message\":{");
        rpcBuffer.append("\"mid\":\"");
        rpcBuffer.append(mid);
        rpcBuffer.append("\"}}]}");
        lastRpcCode = 4;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Sets the read flag to 1 or 0 and, when isReplied is true, also sets replied; replied is
     * never cleared here. Code 7.
     */
    public final void flagMessage(FolderInfo folder, String mid, boolean isRead, boolean isReplied, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"FlagMessages\",\"params\":[");
        rpcBuffer.append("{\"fid\":\"");
        rpcBuffer.append(folder.folderId);
        rpcBuffer.append("\",");
        rpcBuffer.append("\"mid\":[");
        // A bare id is wrapped in quotes; a value that already starts with a quote is inserted as
        // given, so a caller can pass several quoted ids separated by commas. An empty string
        // throws from charAt.
        if( mid.charAt(0) != '"') {
           mid = "\"" + mid + "\"";
        }
        rpcBuffer.append(mid);
        rpcBuffer.append("]");
        if (isRead) {
            rpcBuffer.append(",\"setFlags\":{\"read\":1");
            if (isReplied) {
                rpcBuffer.append(",\"replied\":1");
            }
            rpcBuffer.append("}");
        } else {
            rpcBuffer.append(",\"setFlags\":{\"read\":0");
            if (isReplied) {
                rpcBuffer.append(",\"replied\":1");
            }
            rpcBuffer.append("}");
        }
        rpcBuffer.append("}]}");
        lastRpcCode = 7;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Moves messages to a fixed spam folder id with code 16, or back to the Inbox with code 17;
     * the id list follows the same quoting rule as flagMessage.
     */
    public final void moveMessages(FolderInfo sourceFolder, String mids, boolean isSpam, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"MoveMessages\",\"params\":[");
        rpcBuffer.append("{\"sourceFid\":\"");
        rpcBuffer.append(sourceFolder.folderId);
        if (isSpam) {
            lastRpcCode = 16;
            rpcBuffer.append("\",\"destinationFid\":\"%40B%40Bulk\",");
        } else {
            lastRpcCode = 17;
            rpcBuffer.append("\",\"destinationFid\":\"Inbox\",");
        }
        rpcBuffer.append("\"mid\":[");
        if( mids.charAt(0) != '"') {
           mids = "\"" + mids + "\"";
        }
        rpcBuffer.append(mids);
        rpcBuffer.append("]");
        rpcBuffer.append("}]}");
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Moves messages between any two folders by id, with code 20.
     */
    public final void moveMessagesTo(FolderInfo sourceFolder, FolderInfo destinationFolder, String mids, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"MoveMessages\",\"params\":[");
        rpcBuffer.append("{\"sourceFid\":\"");
        rpcBuffer.append(sourceFolder.folderId);
        rpcBuffer.append("\",\"destinationFid\":\"");
        rpcBuffer.append(destinationFolder.folderId);
        rpcBuffer.append("\",\"mid\":[");
        if( mids.charAt(0) != '"') {
           mids = "\"" + mids + "\"";
        }
        rpcBuffer.append(mids);
        rpcBuffer.append("]}]}");
        lastRpcCode = 20;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Starts a search at the first result.
     */
    public final void searchMessages(String query, ResponseListener listener) {
        searchMessagesAt(query, 0, listener);
    }

    /**
     * Asks for 25 results from startIndex with code 21. The query is inserted without JSON
     * escaping, so it must already be valid inside a JSON string.
     */
    public final void searchMessagesAt(String query, int startIndex, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"SearchMessages\",\"params\":[{");
        rpcBuffer.append("\"startInfo\":"+startIndex+",");
        rpcBuffer.append("\"numInfo\":25,");
        rpcBuffer.append("\"search\":{\"query\":\"");
        rpcBuffer.append(query);
        rpcBuffer.append("\"}}]}");
        lastRpcCode = 21;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Sets the spam flag with code 30, or clears it with code 31.
     */
    public final void markSpam(FolderInfo folder, String mid, boolean isSpam, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"FlagMessages\",\"params\":[");
        rpcBuffer.append("{\"fid\":\"");
        rpcBuffer.append(folder.folderId);
        rpcBuffer.append("\",");
        rpcBuffer.append("\"mid\":[");
        if( mid.charAt(0) != '"') {
           mid = "\"" + mid + "\"";
        }
        rpcBuffer.append(mid);
        rpcBuffer.append("]");
        if (isSpam) {
            lastRpcCode = 30;
            rpcBuffer.append(",\"setFlags\":{\"spam\":1}");
        } else {
            lastRpcCode = 31;
            rpcBuffer.append(",\"setFlags\":{\"spam\":0}");
        }
        rpcBuffer.append("}]}");
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Sets the flagged flag with code 18, or clears it with code 19.
     */
    public final void markFlagged(FolderInfo folder, String mid, boolean isFlag, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"FlagMessages\",\"params\":[");
        rpcBuffer.append("{\"fid\":\"");
        rpcBuffer.append(folder.folderId);
        rpcBuffer.append("\",");
        rpcBuffer.append("\"mid\":[");
        if( mid.charAt(0) != '"') {
           mid = "\"" + mid + "\"";
        }
        rpcBuffer.append(mid);
        rpcBuffer.append("]");
        if (isFlag) {
            lastRpcCode = 18;
            rpcBuffer.append(",\"setFlags\":{\"flagged\":1}");
        } else {
            lastRpcCode = 19;
            rpcBuffer.append(",\"setFlags\":{\"flagged\":0}");
        }
        rpcBuffer.append("}]}");
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Builds a SaveMessage body with the Draft folder as destination, adding mid when it is
     * non-empty. Sender, text, subject and any to, cc and bcc lists go into the message object,
     * and the request uses code 22. A failure while building shows an alert instead of sending.
     */
    public final void saveDraft(String mid, MailCache sender, MailCache[] to, MailCache[] cc, MailCache[] bcc, String subject, String body, ResponseListener listener) {
        try {
            rpcBuffer.delete(0, rpcBuffer.capacity());

            rpcBuffer.append("{\"method\":\"SaveMessage\",\"params\":[{");
            if (mid != null && mid.length() > 0) {
                rpcBuffer.append("\"destination\":{\"fid\":\"Draft\",\"mid\":\"" + mid + "\"},");
            } else {
                rpcBuffer.append("\"destination\":{\"fid\":\"Draft\"},");
            }
            rpcBuffer.append("\"message\":{");
            rpcBuffer.append("\"from\":{\"email\":\"");
            rpcBuffer.append(sender.key);
            rpcBuffer.append("\"},");
            // Body text and subject go through JsonObject, so their quotes and other special
            // characters come out escaped; the sender address is inserted raw.
            JsonObject simplebody = new JsonObject();
            simplebody.put("text", body);
            rpcBuffer.append("\"simplebody\":");
            rpcBuffer.append(simplebody.toString());
            rpcBuffer.append(",");
            JsonObject jsubject = new JsonObject();
            jsubject.put("subject", subject);

            String jsonText;
            jsonText = jsubject.toString();
            // The wrapper's outer braces are cut off so its single member joins the open message
            // object: {"subject":"Hi"} becomes "subject":"Hi".
            rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            if (to != null) {
                JsonArray jto = null;
                jto = new JsonArray();
                JsonObject jobj = null;
                // An entry's email or name is left out when null; a null array leaves out the
                // whole field.
                for (int i = 0; i < to.length; i++) {
                    jobj = new JsonObject();
                    if (to[i].key != null) {
                        jobj.put("email", to[i].key);
                    }
                    if (to[i].value != null) {
                        jobj.put("name", to[i].value);
                    }
                    jto.add(jobj);
                }
                JsonObject toWrapper = new JsonObject();
                toWrapper.put("to", jto);

                jsonText = toWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            if (cc != null) {
                JsonArray jcc = null;
                jcc = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < cc.length; i++) {
                    jobj = new JsonObject();
                    if (cc[i].key != null) {
                        jobj.put("email", cc[i].key);
                    }
                    if (cc[i].value != null) {
                        jobj.put("name", cc[i].value);
                    }
                    jcc.add(jobj);
                }
                JsonObject ccWrapper = new JsonObject();
                ccWrapper.put("cc", jcc);

                jsonText = ccWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            if (bcc != null) {
                JsonArray jbcc = null;
                jbcc = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < bcc.length; i++) {
                    jobj = new JsonObject();
                    if (bcc[i].key != null) {
                        jobj.put("email", bcc[i].key);
                    }
                    if (bcc[i].value != null) {
                        jobj.put("name", bcc[i].value);
                    }
                    jbcc.add(jobj);
                }
                JsonObject bccWrapper = new JsonObject();
                bccWrapper.put("bcc", jbcc);

                jsonText = bccWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            rpcBuffer.append("}}]}");
            lastRpcCode = 22;
            startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
        } catch (Exception e) {
            // A building failure is shown as an alert and no request is started.
            showAlert("" + e.getMessage(), AlertType.ERROR);
        }
    }

    /**
     * Builds a SendMessage body that asks for a saved copy and uses code 5; the address lists are
     * built the same way as in saveDraft.
     */
    public final void sendMessage(MailCache sender, MailCache[] to, MailCache[] cc, MailCache[] bcc, String subject, String body, ResponseListener listener) {
        try {
            rpcBuffer.delete(0, rpcBuffer.capacity());
            rpcBuffer.append("{\"method\":\"SendMessage\",\"params\":[{");
            rpcBuffer.append("\"savecopy\":\"true\",\"message\":{");
            rpcBuffer.append("\"from\":{\"email\":\"");
            rpcBuffer.append(sender.key);
            rpcBuffer.append("\"},");
            JsonObject simplebody = new JsonObject();
            simplebody.put("text", body);
            rpcBuffer.append("\"simplebody\":");
            rpcBuffer.append(simplebody.toString());
            rpcBuffer.append(",");
            JsonObject jsubject = new JsonObject();
            jsubject.put("subject", subject);

            String jsonText = jsubject.toString();
            rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            if (to != null) {
                JsonArray jto = null;
                jto = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < to.length; i++) {
                    jobj = new JsonObject();
                    if (to[i].key != null) {
                        jobj.put("email", to[i].key);
                    }
                    if (to[i].value != null) {
                        jobj.put("name", to[i].value);
                    }
                    jto.add(jobj);
                }
                JsonObject toWrapper = new JsonObject();
                toWrapper.put("to", jto);

                jsonText = toWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            if (cc != null) {
                JsonArray jcc = null;
                jcc = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < cc.length; i++) {
                    jobj = new JsonObject();
                    if (cc[i].key != null) {
                        jobj.put("email", cc[i].key);
                    }
                    if (cc[i].value != null) {
                        jobj.put("name", cc[i].value);
                    }
                    jcc.add(jobj);
                }
                JsonObject ccWrapper = new JsonObject();
                ccWrapper.put("cc", jcc);

                jsonText = ccWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            if (bcc != null) {
                JsonArray jbcc = null;
                jbcc = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < bcc.length; i++) {
                    jobj = new JsonObject();
                    if (bcc[i].key != null) {
                        jobj.put("email", bcc[i].key);
                    }
                    if (bcc[i].value != null) {
                        jobj.put("name", bcc[i].value);
                    }
                    jbcc.add(jobj);
                }
                JsonObject bccWrapper = new JsonObject();
                bccWrapper.put("bcc", jbcc);

                jsonText = bccWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            rpcBuffer.append("}}]}");
            lastRpcCode = 5;
            // The finished body is kept so retryWithCaptcha can resend it unchanged.
            lastSentRequest = new StringBuffer(rpcBuffer.toString());
            startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
        } catch (Exception e) {
            showAlert("RPC Send message error: " + e.getMessage(), AlertType.ERROR);
        }
    }

    /**
     * Like sendMessage, but simplebody also lists the attachments. A copy of the body is kept for
     * retryWithCaptcha in the same way.
     */
    public final void sendMessageWithAttachments(MailCache sender, MailCache[] to, MailCache[] cc, MailCache[] bcc, String subject, String body, AttachmentItem[] attachments, ResponseListener listener) {
        try {
            rpcBuffer.delete(0, rpcBuffer.capacity());
            rpcBuffer.append("{\"method\":\"SendMessage\",\"params\":[{");
            rpcBuffer.append("\"savecopy\":\"true\",\"message\":{");
            rpcBuffer.append("\"from\":{\"email\":\"");
            rpcBuffer.append(sender.key);
            rpcBuffer.append("\"},");
            rpcBuffer.append("\"simplebody\":");
            JsonObject simplebody = new JsonObject();
            simplebody.put("text", body);
            if (attachments != null) {
                JsonArray jattachment = null;
                jattachment = new JsonArray();
                for (int i = 0; i < attachments.length; i++) {
                    JsonObject jobj = new JsonObject();
                    if (attachments[i].recordKey.indexOf("message://") == 0) {
                        jobj.put("attachment", attachments[i].recordKey);
                    } else {
                        jobj.put("attachment", "upload://" + attachments[i].recordKey);
                    }
                    jattachment.add(jobj);
                }
                simplebody.put("attachment", jattachment);
            }
            rpcBuffer.append(simplebody.toString());
            rpcBuffer.append(",");
            JsonObject jsubject = new JsonObject();
            jsubject.put("subject", subject);

            String jsonText = jsubject.toString();
            rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            if (to != null) {
                JsonArray jto = null;
                jto = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < to.length; i++) {
                    jobj = new JsonObject();
                    if (to[i].key != null) {
                        jobj.put("email", to[i].key);
                    }
                    if (to[i].value != null) {
                        jobj.put("name", to[i].value);
                    }
                    jto.add(jobj);
                }
                JsonObject toWrapper = new JsonObject();
                toWrapper.put("to", jto);

                jsonText = toWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            if (cc != null) {
                JsonArray jcc = null;
                jcc = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < cc.length; i++) {
                    jobj = new JsonObject();
                    if (cc[i].key != null) {
                        jobj.put("email", cc[i].key);
                    }
                    if (cc[i].value != null) {
                        jobj.put("name", cc[i].value);
                    }
                    jcc.add(jobj);
                }
                JsonObject ccWrapper = new JsonObject();
                ccWrapper.put("cc", jcc);

                jsonText = ccWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            if (bcc != null) {
                JsonArray jbcc = null;
                jbcc = new JsonArray();
                JsonObject jobj = null;
                for (int i = 0; i < bcc.length; i++) {
                    jobj = new JsonObject();
                    if (bcc[i].key != null) {
                        jobj.put("email", bcc[i].key);
                    }
                    if (bcc[i].value != null) {
                        jobj.put("name", bcc[i].value);
                    }
                    jbcc.add(jobj);
                }
                JsonObject bccWrapper = new JsonObject();
                bccWrapper.put("bcc", jbcc);

                jsonText = bccWrapper.toString();
                rpcBuffer.append(",");
                rpcBuffer.append(jsonText.substring(1, jsonText.length() - 1));
            }

            rpcBuffer.append("}}]}");
            lastRpcCode = 5;
            lastSentRequest = new StringBuffer(rpcBuffer.toString());
            startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
        } catch (Exception e) {
            showAlert("RPC Send message error: " + e.getMessage(), AlertType.ERROR);
        }
    }

    /**
     * Resends the last SendMessage body with code 5. The two verification headers are added only
     * when both values are given. It needs an earlier send, because lastSentRequest starts as
     * null.
     */
    public final void retryWithCaptcha(String imageUrl, String answer, ResponseListener listener) {
        String[][] headers = null;
        if (imageUrl != null && answer != null) {
            headers = new String[2][2];
            headers[0][0] = "X-HumanVerification-ImageUrl";
            headers[0][1] = imageUrl;
            headers[1][0] = "X-HumanVerification-Answer";
            headers[1][1] = answer;
        }
        startRpc(this.lastSentRequest.toString(), headers, 5, listener);
    }

    /**
     * Deletes messages from a folder with code 8; the id list follows flagMessage's quoting rule.
     */
    public final void deleteMessage(FolderInfo folder, String mid, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"DeleteMessages\",\"params\":[");
        rpcBuffer.append("{\"fid\":\"");
        rpcBuffer.append(folder.folderId);
        rpcBuffer.append("\",");
        rpcBuffer.append("\"mid\":[");
        if( mid.charAt(0) != '"') {
           mid = "\"" + mid + "\"";
        }
        rpcBuffer.append(mid);
        rpcBuffer.append("]}]}");
        lastRpcCode = 8;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Empties a folder with code 24.
     */
    public final void emptyFolder(FolderInfo folder, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"EmptyFolder\",\"params\":[");
        rpcBuffer.append("{\"fid\":\"");
        rpcBuffer.append(folder.folderId);
        rpcBuffer.append("\"}]}");
        lastRpcCode = 24;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Creates a folder with code 9; the name is inserted without JSON escaping.
     */
    public final void createFolder(String name, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"CreateFolder\",\"params\":[");
        rpcBuffer.append("{\"name\":\"");
        rpcBuffer.append(name);
        rpcBuffer.append("\"}]}");
        lastRpcCode = 9;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Renames a folder with code 11; the new name is inserted without JSON escaping.
     */
    public final void renameFolder(String folderId, String newName, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"RenameFolder\",\"params\":[");
        rpcBuffer.append("{\"fid\":\"");
        rpcBuffer.append(folderId);
        rpcBuffer.append("\", \"name\":\"");
        rpcBuffer.append(newName);
        rpcBuffer.append("\"}]}");
        lastRpcCode = 11;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Removes a folder with code 10.
     */
    public final void removeFolder(String folderId, ResponseListener listener) {
        rpcBuffer.delete(0, rpcBuffer.capacity());
        rpcBuffer.append("{\"method\":\"RemoveFolder\",\"params\":[");
        rpcBuffer.append("{\"fid\":\"");
        rpcBuffer.append(folderId);
        rpcBuffer.append("\"}]}");
        lastRpcCode = 10;
        startRpc(rpcBuffer.toString(), null, lastRpcCode, listener);
    }

    /**
     * Parses a folder list reply into a fixed order: Inbox, an optional chats folder, Sent, Draft,
     * spam and Trash, then user folders sorted by name without regard to case. It also sets the
     * static folder indices. It returns null when the reply has no result or no folder array.
     */
    public final FolderNode[] parseFolders(byte[] reply) {
        
        FolderNode[] retval = null;
        // Decoded with the platform's default charset, unlike parseMessages.
        String str = new String(reply);
        JsonObject json = new JsonObject(str);
        JsonObject jsonresult = json.getObject("result");
        if (jsonresult != null) {
            JsonArray jsonfolders = jsonresult.getArray("folder");
            if (jsonfolders != null) {
                FolderNode[] listedFolders = null;
                JsonObject jfolder = null;
                FolderNode[] orderedFolders = null;
                FolderInfo info = null;
                FolderItem item = null;
                listedFolders = new FolderNode[jsonfolders.items.size()];
                String folderName;
                for (int k = 0; k < jsonfolders.items.size(); k++) {
                    jfolder = (JsonObject) jsonfolders.get(k);
                    folderName = jfolder.getObject("folderInfo").getString("name");
                    
                    // System folders with these server names get localized display names; the raw
                    // server name is still kept as the third FolderInfo argument.
                    if (folderName.toLowerCase().compareTo("@b@bulk") == 0 && jfolder.getBoolean("isSystem")) {
                        folderName = Localizer.getText("KTextSpam");
                    } else if (folderName.toLowerCase().compareTo("inbox") == 0 && jfolder.getBoolean("isSystem")) {
                        folderName = Localizer.getText("KTextInbox");
                    } else if (folderName.toLowerCase().compareTo("sent") == 0 && jfolder.getBoolean("isSystem")) {
                        folderName = Localizer.getText("KTextSent");
                    } else if (folderName.toLowerCase().compareTo("draft") == 0 && jfolder.getBoolean("isSystem")) {
                        folderName = Localizer.getText("KTextDraft");
                    } else if (folderName.toLowerCase().compareTo("trash") == 0 && jfolder.getBoolean("isSystem")) {
                        folderName = Localizer.getText("KTextTrash");
                    }

                    info = new FolderInfo(jfolder.getObject("folderInfo").getString("fid"), folderName, jfolder.getObject("folderInfo").getString("name"));
                    item = new FolderItem(info, jfolder.getInt("unread"), jfolder.getInt("total"), jfolder.getInt("size"), jfolder.getBoolean("isSystem"));
                    listedFolders[k] = new FolderNode(item, null);
                }
              int systemFolderCount;
              
              // the chats folder is listed second when the server has one
              try {
                // A local buffer shadows the shared rpcBuffer, so this synchronous chats request,
                // sent on the calling thread, leaves the caller's body untouched.
                StringBuffer rpcBuffer = new StringBuffer();
                rpcBuffer.append("{\"method\":\"ListMessages\",\"params\":[");
                rpcBuffer.append("{\"startMid\":0,");
                rpcBuffer.append("\"startInfo\":0");
                rpcBuffer.append(",");
                rpcBuffer.append("\"numMid\":0,");
                rpcBuffer.append("\"numInfo\":0");
                rpcBuffer.append(",");
                rpcBuffer.append("\"fid\":\"");
                rpcBuffer.append("%40C%40Chats");
                rpcBuffer.append("\"}]}");
                String[][] headers = buildHeaders(null);
                byte[] chatsReply = HttpClient.httpPost("http://us.mg.mail.yahoo.com/ws/mail/v2.0/jsonrpc?appid=" + AppConfig.appId + "&" + this.appId,
                                                  headers, rpcBuffer.toString().getBytes("UTF-8"));
                // Any failure, from the network or from a reply without result or folder, falls
                // through to the catch, which lays out the list without a chats folder.
                JsonObject chatsFolder = (new JsonObject(new String(chatsReply))).getObject("result").getObject("folder");
                   // The array gets one extra element for the chats folder, which takes position
                   // 1.
                   orderedFolders = new FolderNode[listedFolders.length + 1];
                   info = new FolderInfo("%40C%40Chats", Localizer.getText("KTextConversation"), chatsFolder.getObject("folderInfo").getString("name"));
                   item = new FolderItem(info, chatsFolder.getInt("unread"), chatsFolder.getInt("total"), chatsFolder.getInt("size"), chatsFolder.getBoolean("isSystem"));
                   orderedFolders[1] = new FolderNode(item, null);
                   conversationIndex = 1;
                   systemFolderCount = 6;
            } catch (Exception ex) {
                // A negative conversationIndex marks the chats folder as missing for
                // useMobileDraftOffsets and useDefaultOffsets.
                conversationIndex = -99;
                orderedFolders = new FolderNode[listedFolders.length];
                systemFolderCount = 5;
            }
                // User folders are placed from the first position after the system slots, 5 or 6.
                int index = systemFolderCount;
                for (int i = 0; i < listedFolders.length; i++) {
                    if (listedFolders[i].info.folder.displayName.compareTo(Localizer.getText("KTextInbox")) == 0 && listedFolders[i].info.system) {
                        orderedFolders[0] = listedFolders[i];
                        inboxIndex = 0;
                    } else if (listedFolders[i].info.folder.displayName.compareTo(Localizer.getText("KTextSent")) == 0 && listedFolders[i].info.system) {
                        // Slot arithmetic: with 5 system slots, Sent, Draft, spam and Trash take 1
                        // to 4; with 6 they take 2 to 5.
                        orderedFolders[systemFolderCount + 1 - 5] = listedFolders[i];
                        sentIndex = systemFolderCount + 1 - 5;
                    } else if (listedFolders[i].info.folder.displayName.compareTo(Localizer.getText("KTextDraft")) == 0 && listedFolders[i].info.system) {
                        orderedFolders[systemFolderCount + 2 - 5] = listedFolders[i];
                        draftIndex = systemFolderCount + 2 - 5;
                    } else if (listedFolders[i].info.folder.displayName.compareTo(Localizer.getText("KTextSpam")) == 0 && listedFolders[i].info.system) {
                        orderedFolders[systemFolderCount + 3 - 5] = listedFolders[i];
                        // When a mobile draft index is set, the recorded spam and trash indices
                        // are one past their array slots, matching useMobileDraftOffsets.
                        spamIndex = systemFolderCount + 3 - 5 + ((mobileDraftIndex >= 0) ? 1 : 0);
                    } else if (listedFolders[i].info.folder.displayName.compareTo(Localizer.getText("KTextTrash")) == 0 && listedFolders[i].info.system) {
                        orderedFolders[systemFolderCount + 4 - 5] = listedFolders[i];
                        trashIndex = systemFolderCount + 4 - 5 + ((mobileDraftIndex >= 0) ? 1 : 0);
                    } else if (listedFolders[i].info.folder.displayName.toLowerCase().compareTo("@c@chats") == 0) {
                        // the chats folder is not listed among the user folders

                    } else {
                        orderedFolders[index] = listedFolders[i];
                        index = index + 1;
                    }
                }
                // The result is cut to the slots filled; a system folder missing from the reply
                // leaves its slot null.
                retval = new FolderNode[index];
                System.arraycopy(orderedFolders, 0, retval, 0, index);
                // user folders follow the system folders, sorted by name
                for (int i = systemFolderCount; i < retval.length; i++) {
                    // Bubble sort limited to the user folders. With slots 5 and 6 holding "Work"
                    // and "archive", one pass swaps them.
                    for (int j = systemFolderCount; j < retval.length - i + systemFolderCount - 1; j++) {
                        if (retval[j].info.folder.displayName.toLowerCase().compareTo(retval[j + 1].info.folder.displayName.toLowerCase()) > 0) {
                            FolderNode temp = retval[j];
                            retval[j] = retval[j + 1];
                            retval[j + 1] = temp;
                        }
                    }
                }
            }

        }
        return retval;
    }

    // The server's JSON is UTF-8, whatever the phone's default encoding is
    private static String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform charset only if the device lacks UTF-8.
            return new String(bytes);
        }
    }

    /**
     * Parses a ListMessages reply. It refreshes the given folder's counters and returns one
     * MailListItem per entry, or null when the reply lists none, including for an empty array.
     */
    public final MailListItem[] parseMessages(byte[] reply, FolderNode folder) {
        MailListItem[] messages = null;
        String str = utf8(reply);
        JsonObject json = new JsonObject(str);
        JsonObject jsonresult = json.getObject("result");
        if (jsonresult != null) {
            JsonObject jfolder = jsonresult.getObject("folder");

            if (jfolder != null) {

                FolderInfo info = new FolderInfo(
                        jfolder.getObject("folderInfo").getString("fid"),
                        jfolder.getObject("folderInfo").getString("name"),
                        jfolder.getObject("folderInfo").getString("name"));

                // Without a folder node the parsed folder data is not stored anywhere.
                if (folder == null) {
                    FolderItem item = new FolderItem(info, jfolder.getInt("unread"), jfolder.getInt("total"), jfolder.getInt("size"), jfolder.getBoolean("isSystem"));
                    new FolderNode(item, null);
                } else {
                    // The folder's id and names are filled in only when it has none yet.
                    if (folder.info.folder == null || folder.info.folder.folderId.length() == 0) {
                        folder.info.folder = info;
                    }

                    // Counters map as named in the reply: unread to unread, "total" to count and
                    // "size" to total.
                    folder.info.unread = jfolder.getInt("unread");
                    folder.info.count = jfolder.getInt("total");
                    folder.info.total = jfolder.getInt("size");
                    folder.info.system = jfolder.getBoolean("isSystem");

                }
            }
            JsonArray messageInfos = jsonresult.getArray("messageInfo");
            if (messageInfos != null) {
                if (messageInfos.items.size() > 0) {
                    messages = new MailListItem[messageInfos.items.size()];
                    JsonObject jinfo = null;
                    MailListItem item = null;
                    MailFlags flags = null;
                    JsonObject jflags = null;
                    FolderInfo sourceFolder = null;
                    for (int k = 0; k < messageInfos.items.size(); k++) {
                        jinfo = messageInfos.getObject(k);
                        item = null;
                        String subject = "";
                        // A message without a subject gets an empty one here, whereas
                        // parseMessageList uses the localized no-subject text.
                        if (jinfo.has("subject")) {
                            subject = jinfo.getString("subject");
                        }
                        item = new MailListItem(jinfo.getString("mid"), jinfo.getLong("receivedDate"), subject);
                        flags = new MailFlags();
                        item.flags = flags;
                        jflags = jinfo.getObject("flags");
                        // Each flag is true only when the reply holds exactly 1.
                        flags.replied = jflags.getInt("isReplied") == 1;
                        flags.flagged = jflags.getInt("isFlagged") == 1;
                        flags.read = jflags.getInt("isRead") == 1;
                        flags.draft = jflags.getInt("isDraft") == 1;
                        flags.forwarded = jflags.getInt("isForwarded") == 1;
                        flags.ham = jflags.getInt("isHam") == 1;
                        // A message whose source folder is named Inbox (in any case) never counts
                        // as spam; otherwise the reply's spam flag is used.
                        if (jinfo.optObject("sourceFolderInfo") != null) {
                            if (!jinfo.getObject("sourceFolderInfo").getString("name").equalsIgnoreCase("Inbox")) {
                                flags.spam = jflags.getInt("isSpam") == 1;
                            } else {
                                flags.spam = false;
                            }
                        } else {
                            flags.spam = jflags.getInt("isSpam") == 1;
                        }
                        flags.inAddressBook = jflags.getInt("inAddressBook") == 1;
                        flags.hasAttachment = jflags.getInt("hasAttachment") == 1;
                        if (jinfo.has("toEmail")) {
                            item.to = new MailCache[1];
                            item.to[0] = new MailCache(jinfo.getString("toEmail"), null);
                        }
                        sourceFolder = null;                      
                          // Messages without sourceFolderInfo throw inside the try, so owner stays
                          // null.
                          try {
                             sourceFolder = new FolderInfo(jinfo.getObject("sourceFolderInfo").getString("fid"),
                                                   jinfo.getObject("sourceFolderInfo").getString("name"),
                                                   jinfo.getObject("sourceFolderInfo").getString("name"));
                          } catch(Exception ex) {}
                       
                        JsonObject sender = jinfo.getObject("from");
                        item.sender = new MailCache(sender.getStringOrNull("email"), sender.getStringOrNull("name"));
                        item.owner = sourceFolder;
                         messages[k] = item;
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Same as parseMessages but static: it touches no folder, gives no source folder and takes the
     * spam flag as sent.
     */
    public static MailListItem[] parseMessageList(byte[] reply) {
        MailListItem[] messages = null;
        String str = utf8(reply);
        JsonObject json = new JsonObject(str);
        JsonObject jsonresult = json.getObject("result");
        if (jsonresult != null) {
            JsonArray messageInfos = jsonresult.getArray("messageInfo");
            if (messageInfos != null) {
                if (messageInfos.items.size() > 0) {
                    messages = new MailListItem[messageInfos.items.size()];
                    JsonObject jinfo = null;
                    MailListItem item = null;
                    MailFlags flags = null;
                    JsonObject jflags = null;
                    for (int k = 0; k < messageInfos.items.size(); k++) {
                        jinfo = messageInfos.getObject(k);
                        item = null;
                        if (jinfo.has("subject")) {
                            item = new MailListItem(jinfo.getString("mid"), jinfo.getLong("receivedDate"), jinfo.getString("subject"));
                        } else {
                            item = new MailListItem(jinfo.getString("mid"), jinfo.getLong("receivedDate"), Localizer.getText("KTextNoSubject"));
                        }
                        flags = new MailFlags();
                        item.flags = flags;
                        jflags = jinfo.getObject("flags");
                        flags.replied = jflags.getInt("isReplied") == 1;
                        flags.flagged = jflags.getInt("isFlagged") == 1;
                        flags.read = jflags.getInt("isRead") == 1;
                        flags.draft = jflags.getInt("isDraft") == 1;
                        flags.forwarded = jflags.getInt("isForwarded") == 1;
                        flags.ham = jflags.getInt("isHam") == 1;
                        flags.spam = jflags.getInt("isSpam") == 1;
                        flags.inAddressBook = jflags.getInt("inAddressBook") == 1;
                        flags.hasAttachment = jflags.getInt("hasAttachment") == 1;
                        if (jinfo.has("toEmail")) {
                            item.to = new MailCache[1];
                            item.to[0] = new MailCache(jinfo.getString("toEmail"), null);
                        }
                        JsonObject sender = jinfo.getObject("from");
                        item.sender = new MailCache(sender.getStringOrNull("email"), sender.getStringOrNull("name"));
                        messages[k] = item;
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Fills a list item with the full message: sender, subject, address lists and body parts. Only
     * the first message is used, and only when the reply's total is above zero. A null reply
     * returns with the item unchanged, and a null item throws.
     */
    public final void parseMessageDetail(byte[] reply, MailListItem msg) {
        try {
            if (msg == null) {
                throw new JsonException("Null message cannot be set");
            }
            if (reply == null) {
                return;
            }
            // Decoded with the platform's default charset.
            String str = new String(reply);
            JsonObject json = new JsonObject(str);
            JsonObject jsonresult = json.getObject("result");
            if (jsonresult.getInt("total") > 0) {
                JsonArray msgs = jsonresult.getArray("message");
                JsonObject jmsg = msgs.getObject(0);

                msg.sender = new MailCache(jmsg.getObject("from").getStringOrNull("email"), jmsg.getObject("from").getStringOrNull("name"));
                // The subject keeps its old value when the reply lacks one.
                msg.subject = jmsg.getString("subject", msg.subject);
                JsonArray jto = jmsg.getArray("to");
                msg.to = new MailCache[jto.items.size()];
                for (int k = 0; k < jto.items.size(); k++) {
                    msg.to[k] = new MailCache(jto.getObject(k).getStringOrNull("email"), jto.getObject(k).getStringOrNull("name"));
                }

                JsonArray jreplyTo = jmsg.getArray("replyto");
                msg.replyTo = new MailCache[jreplyTo.items.size()];
                for (int k = 0; k < jreplyTo.items.size(); k++) {
                    msg.replyTo[k] = new MailCache(jreplyTo.getObject(k).getStringOrNull("email"), jreplyTo.getObject(k).getStringOrNull("name"));
                }

                JsonArray jcc = jmsg.getArray("cc");
                msg.cc = new MailCache[jcc.items.size()];
                for (int k = 0; k < jcc.items.size(); k++) {
                    msg.cc[k] = new MailCache(jcc.getObject(k).getStringOrNull("email"), jcc.getObject(k).getStringOrNull("name"));
                }

                JsonArray jbcc = jmsg.getArray("bcc");
                msg.bcc = new MailCache[jbcc.items.size()];
                for (int k = 0; k < jbcc.items.size(); k++) {
                    msg.bcc[k] = new MailCache(jbcc.getObject(k).getStringOrNull("email"), jbcc.getObject(k).getStringOrNull("name"));
                }

                // Setting parts marks the message as fetched, which selectMessage checks before
                // asking the server again.
                JsonArray jparts = jmsg.getArray("part");
                msg.parts = new AttachmentItem[jparts.items.size()];
                JsonObject jpart = null;
                for (int i = 0; i < jparts.items.size(); i++) {
                    jpart = jparts.getObject(i);
                    msg.parts[i] = new AttachmentItem();
                    msg.parts[i].recordKey = jpart.getString("partId");
                    msg.parts[i].mainType = jpart.getString("type");
                    msg.parts[i].subType = jpart.getString("subtype");
                    msg.parts[i].typeParams = jpart.getString("typeParams");
                    msg.parts[i].disposition = jpart.getString("disposition");
                    msg.parts[i].dispParam = jpart.getString("dispParams");
                    msg.parts[i].encoding = jpart.getString("encoding");
                    msg.parts[i].fileName = jpart.getString("filename");
                    msg.parts[i].partSize = jpart.getInt("size");
                    msg.parts[i].contentId = jpart.getString("contentId");
                    // As the code stands, isEncrypted takes the reply's isTruncated value and
                    // isSigned its hasBlockedImages value.
                    msg.parts[i].isEncrypted = jpart.getBoolean("isTruncated");
                    msg.parts[i].isSigned = jpart.getBoolean("hasBlockedImages");
                    if (jpart.has("referencedInline")) {
                        msg.parts[i].isHidden = jpart.getBoolean("referencedInline");
                    }
                    // HTML parts are flattened to plain text; other text parts are kept as sent.
                    if (jpart.has("text")) {
                        if (jpart.getString("subtype").equalsIgnoreCase("html")) {
                            msg.parts[i].text = htmlToText(jpart.getString("text"));
                        } else {
                            msg.parts[i].text = jpart.getString("text");
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Any Throwable, checked or not, leaves this method unchanged without a throws clause.
            throw CYahooMailClient.<RuntimeException>sneakyThrow(th);
        }
    }

    /**
     * Returns null when "error" is missing or the literal null. Otherwise it returns "@" plus the
     * detail's imageurl when a detail exists, else "#" plus the error object's text; the first
     * character tells the two cases apart.
     */
    public static String parseError(byte[] reply) {
        String str = new String(reply);
        JsonObject json = new JsonObject(str);
        Object errorValue = json.get("error");
        String error = null;
        if (errorValue != null) {
            if (!errorValue.toString().equals("null")) {
                JsonObject errorObject = null;
                errorObject = (JsonObject) errorValue;
                if (errorObject.has("detail")) {
                    error = "@" + errorObject.getObject("detail").getString("imageurl");
                } else {
                    error = "#" + errorObject.toString();
                }
            }
        }
        return error;
    }

    /**
     * Returns the result's mid, or null when there is none.
     */
    public static String parseMid(byte[] reply) {
        String str = new String(reply);
        JsonObject json = new JsonObject(str);
        JsonObject result = json.getObject("result");
        String mid = null;
        if (result != null) {
            if (result.has("mid")) {
                mid = result.getString("mid");
            }
        }
        return mid;
    }

    /**
     * Joins the result's mid array with commas, so ["a","b"] gives "a,b". An empty array or no mid
     * gives "".
     */
    public static String parseMidList(byte[] reply) {
        String str = new String(reply);
        JsonObject json = new JsonObject(str);
        JsonObject result = json.getObject("result");
        String mids = "";
        if (result != null) {
            if (result.has("mid")) {
                JsonArray arr = result.getArray("mid");
                for (int i = 0; i < arr.items.size(); i++) {
                    mids += "," + arr.get(i).toString();
                }
                if (mids.length() > 0) {
                    mids = mids.substring(1);
                }
            }
        }
        return mids;
    }

    /**
     * Builds a node holding only the returned folder id and name, with zero counters and not
     * marked as a system folder.
     */
    public final FolderNode parseFolderInfo(byte[] reply) {
        FolderNode node = null;
        String str = new String(reply);
        JsonObject json = new JsonObject(str);
        JsonObject result = json.getObject("result");
        if (result != null) {
            JsonObject folderInfo = null;
            folderInfo = result.getObject("folderInfo");
            FolderItem item = new FolderItem(new FolderInfo(folderInfo.getString("fid"), folderInfo.getString("name"), folderInfo.getString("name")), 0, 0, 0, false);
            node = new FolderNode(item, null);
        }
        return node;
    }

    /**
     * Parses the same way as parseFolderInfo.
     */
    public final FolderNode parseNewFolderInfo(byte[] reply) {
        FolderNode node = null;
        String str = new String(reply);
        JsonObject json = new JsonObject(str);
        JsonObject result = json.getObject("result");
        if (result != null) {
            JsonObject folderInfo = null;
            folderInfo = result.getObject("folderInfo");
            FolderItem item = new FolderItem(new FolderInfo(folderInfo.getString("fid"), folderInfo.getString("name"), folderInfo.getString("name")), 0, 0, 0, false);
            node = new FolderNode(item, null);
        }
        return node;
    }

    /**
     * Walks result, data, userSendPref and defaultFromAddress, returning null as soon as a level
     * is missing.
     */
    public static String parseDefaultFromAddress(byte[] reply) {
        String address = null;
        String text = new String(reply);
        JsonObject json = new JsonObject(text);
        JsonObject node = json.getObject("result");
        if (node != null) {
            if ((node = node.getObject("data")) != null) {
                if ((node = node.getObject("userSendPref")) != null) {
                    address = node.getString("defaultFromAddress");
                }
            }
        }
        return address;
    }

    /**
     * True when "error" is missing or the literal null.
     */
    public static boolean hasNoError(byte[] reply) {
        boolean retVal = true;
        String text = new String(reply);
        JsonObject json = new JsonObject(text);
        Object error = json.get("error");
        if (error != null) {
            if (!error.toString().equals("null")) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Applies the same test as hasNoError.
     */
    public static boolean isOk(byte[] reply) {
        boolean retval = true;
        String text = new String(reply);
        JsonObject json = new JsonObject(text);
        Object error = json.get("error");
        if (error != null) {
            if (!error.toString().equals("null")) {
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Runs the contact search on a new thread.
     */
    public final void startContactSearch(String query, ResponseListener listener, byte mode) {
        Runnable runner = new ContactSearchThread(this, mode, query, listener);
        Thread thread = new Thread(runner);
        thread.start();
    }

    /**
     * Groups e-mail addresses by contact id, each address stored as both fields of a
     * CheckableItem. It returns an empty table when the query or its results are missing.
     */
    public static Hashtable parseContactSearch(byte[] reply) {
        Hashtable retval = new Hashtable();
        try {
            String str = new String(reply, "UTF-8");
            JsonObject json = new JsonObject(str);
            JsonObject jsonresult = json.getObject("query");
            if (jsonresult != null && !jsonresult.isNull("results")) {
                jsonresult = jsonresult.getObject("results");
                JsonArray contacts = null;
                // The contact entry is an array for several matches and a single object for one;
                // getArray throws on the single object, and that case is handled in the else
                // branch.
                try {
                    contacts = jsonresult.getArray("contact");
                } catch (Exception e) {
                }
                if (contacts != null) {
                    String email;
                    String id;
                    for (int i = 0; i < contacts.items.size(); i++) {
                        id = contacts.getObject(i).getString("id");
                        email = contacts.getObject(i).getObject("fields").getString("value");
                        // A repeated id adds its address to the list already stored for it.
                        if (retval.containsKey(id) == false) {
                            retval.put(id, new ObjectList());
                        }

                        ((ObjectList) retval.get(id)).add(new CheckableItem(email, email));
                    }
                } else {
                    String id = jsonresult.getObject("contact").getString("id");
                    String email = jsonresult.getObject("contact").getObject("fields").getString("value");
                    ObjectList entries = new ObjectList();
                    entries.add(new CheckableItem(email, email));
                    retval.put(id, entries);
                }
            }
        } catch (Throwable th) {
            throw CYahooMailClient.<RuntimeException>sneakyThrow(th);
        }
        return retval;
    }

    /**
     * Writes display names into the table built by parseContactSearch. Every entry under a
     * matching id gets "given family", trimmed, so only "Ann" gives "Ann". Ids missing from the
     * table are skipped.
     */
    public static void fillContactNames(byte[] reply, Hashtable contactsById) {
        try {
            String str = new String(reply, "UTF-8");
            JsonObject json = new JsonObject(str);
            JsonObject jsonresult = json.getObject("query");
            if (jsonresult != null && !jsonresult.isNull("results")) {
                jsonresult = jsonresult.getObject("results");
                JsonArray contacts = null;
                try {
                    contacts = jsonresult.getArray("contact");
                } catch (Exception e) {
                }
                if (contacts != null) {
                    String firstName;
                    String lastName;
                    String id;
                    for (int i = 0; i < contacts.items.size(); i++) {
                        id = contacts.getObject(i).getString("id");
                        JsonObject nameValue = contacts.getObject(i).getObject("fields").getObject("value");
                        firstName = "";
                        if (nameValue.isNull("givenName") == false) {
                            firstName = nameValue.getString("givenName");
                        }
                        lastName = "";
                        if (nameValue.isNull("familyName") == false) {
                            lastName = nameValue.getString("familyName");
                        }
                        ObjectList entries = (ObjectList) contactsById.get(id);
                        if (entries != null) {
                            for (ListNode node = entries.head; node != null; node = node.next) {
                                ((CheckableItem) node.item).info.value = (firstName + " " + lastName).trim();
                            }
                        }
                    }
                } else {
                    String id = jsonresult.getObject("contact").getString("id");
                    JsonObject nameValue = jsonresult.getObject("contact").getObject("fields").getObject("value");
                    String firstName = "";
                    if (nameValue.isNull("givenName") == false) {
                        firstName = nameValue.getString("givenName");
                    }
                    String lastName = "";
                    if (nameValue.isNull("familyName") == false) {
                        lastName = nameValue.getString("familyName");
                    }
                    ObjectList entries = (ObjectList) contactsById.get(id);
                    if (entries != null) {
                        for (ListNode node = entries.head; node != null; node = node.next) {
                            ((CheckableItem) node.item).info.value = (firstName + " " + lastName).trim();
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw CYahooMailClient.<RuntimeException>sneakyThrow(th);
        }
    }

    /**
     * Builds one selectable entry per e-mail address found in the contacts reply. It returns null
     * when there are none or when the reply has no results.
     */
    public static CheckableItem[] parseContacts(byte[] reply) {
        CheckableItem[] retval = null;
        try {
            Vector emails = new Vector();
            Vector names = new Vector();
            String str = new String(reply, "UTF-8");
            JsonObject json = new JsonObject(str);
            JsonObject jsonresult = json.getObject("query");
            if (jsonresult != null && !jsonresult.isNull("results")) {
                jsonresult = jsonresult.getObject("results");
                JsonArray contacts = null;
                try {
                    contacts = jsonresult.getArray("contact");
                } catch (Exception e) {
                }
                if (contacts != null) {
                    JsonObject contact, field;
                    String emailList = "";
                    String name = null;
                    String yahooId = "";
                    for (int i = 0; i < contacts.items.size(); i++) {
                        contact = contacts.getObject(i);
                        if (contact.has("fields")) {
                            JsonArray fields = null;
                            try {
                                fields = contact.getArray("fields");
                            } catch (Exception e) {
                            }
                            // idx marks that this contact already had an e-mail field, so a name
                            // field counts only when it comes after an e-mail field.
                            int idx = -1;
                            boolean foundYahooId = false;
                            boolean foundEmail = false;
                            boolean foundName = false;
                            yahooId = "";
                            name = "";
                            emailList = "";
                            if (fields != null) {
                                for (int k = 0; k < fields.items.size(); k++) {
                                    field = fields.getObject(k);
                                    if (field.getString("type").toLowerCase().equals("yahooid")) {
                                        yahooId = field.getString("value");
                                        foundYahooId = true;
                                    } else if (field.getString("type").toLowerCase().equals("email")) {
                                        emailList += ";" + field.getString("value");
                                        idx = i;
                                        foundEmail = true;
                                    } else if (field.getString("type").toLowerCase().equals("name") && idx == i) {
                                        // Given and family names are joined with a space; if only
                                        // one is present, it is used alone.
                                        JsonObject nameValue = field.getObject("value");
                                        if (nameValue.isNull("givenName") == false) {
                                            if (nameValue.isNull("familyName") == false) {
                                                name = nameValue.getString("givenName") + " " + nameValue.getString("familyName");
                                                foundName = true;
                                            } else {
                                                name = nameValue.getString("givenName");
                                                foundName = true;
                                            }
                                        } else {
                                            if (nameValue.isNull("familyName") == false) {
                                                name = nameValue.getString("familyName");
                                                foundName = true;
                                            }
                                        }
                                    }
                                }
                                // Each address gets the contact's name if found, else its id-type
                                // field, else the address itself. Two e-mail fields followed by
                                // the name "Ann" give two entries both labelled Ann.
                                if (foundEmail) {
                                    String[] parts = StringUtil.split(emailList, ";");
                                    for (int k = 0; k < parts.length; k++) {
                                        if (foundName) {
                                            emails.addElement(parts[k]);
                                            names.addElement(name);
                                        } else if (foundYahooId && foundName == false) {
                                            emails.addElement(parts[k]);
                                            names.addElement(yahooId);
                                        } else {
                                            emails.addElement(parts[k]);
                                            names.addElement(parts[k]);
                                        }
                                    }
                                }
                            } else {
                                // When fields is a single object, only an e-mail field counts, and
                                // it is labelled with itself.
                                field = contact.getObject("fields");
                                if (field.getString("type").toLowerCase().equals("email")) {
                                    emailList = field.getString("value");
                                    foundEmail = true;
                                }
                                if (foundEmail) {
                                    emails.addElement(emailList);
                                    names.addElement(emailList);
                                }
                            }
                        }
                    }
                    // Addresses and names were added in pairs, so position k of both vectors
                    // belongs to the same entry.
                    if (emails.size() > 0) {
                        retval = new CheckableItem[emails.size()];
                        for (int k = 0; k < emails.size(); k++) {
                            retval[k] = new CheckableItem((String) emails.elementAt(k), (String) names.elementAt(k));
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw CYahooMailClient.<RuntimeException>sneakyThrow(th);
        }
        return retval;
    }

    /**
     * Replaces the session token without touching the user name.
     */
    public final void setSessionToken(String token) {
        this.sessionToken = token;
    }

    /**
     * Starts an AddressBookThread that reports to listener.
     */
    public final void connect(final ResponseListener listener) {
        new AddressBookThread(this, listener).start();
    }

    /**
     * Besides the token and user name, copies whatever the login form currently holds into
     * AccountState.
     */
    public final void storeSession(String newToken, String userName) {
        sessionToken = newToken;
        this.userName = userName;
        AccountState.userName = loginForm.usernameField.getText();
        AccountState.password = loginForm.passwordField.getText();
    }

    public final String getSessionToken() {
        return sessionToken;
    }

    // Returns the id stored for a user, adding the next free id when the user is not listed yet
    public static String lookupOrAddId(String user) {
        // Record k in the "list" store gets the id k + 1, so with two records and no match the
        // user is written with "3". Any failure returns "".
        int index = 0;
        try {
            RecordStoreQueue storeQueue = RecordStoreQueue.open("list", true);
            index++;
            for (; storeQueue.hasNext(); index++) {
                RecordInputStream rs = storeQueue.readInput();
                String name = rs.readUTF();
                if (name.equals(user)) {
                    return rs.readUTF();
                }
            }
            RecordOutputStream outs = RecordStoreQueue.open("list", true).openWriter();
            outs.writeUTF(user);
            outs.writeUTF("" + index);
            outs.close();
            return "" + index;
        } catch (Throwable thrown) {
        }
        return "";
    }

    /**
     * Returns the value stored under name in the "list" store, or "" when it is absent or reading
     * fails.
     */
    public static String readStoredValue(String name) {
        try {
            RecordStoreQueue storeQueue = RecordStoreQueue.open("list", true);
            while (storeQueue.hasNext()) {
                RecordInputStream rs = storeQueue.readInput();
                String storedName = rs.readUTF();
                String storedValue = rs.readUTF();
                if (storedName.equals(name)) {
                    return storedValue;
                }
            }
        } catch (Throwable thrown) {
        }
        return "";
    }

    /**
     * Plays the bundled new-mail sound, rebuilding the player when it is closed or missing. Volume
     * is set and mute cleared before each start, a sound already playing is left alone, and any
     * failure ends with stop.
     */
    public final void playNotification() {
        if( notificationPlayer != null) {
         try {

            // A closed player cannot be restarted, so the old stream is closed and a new player is
            // built and realized.
            if (notificationPlayer.getState() == Player.CLOSED) {
               try {
                  try {
                     notificationStream.close();
                  } catch (Exception ignore) {
                  }
                  notificationPlayer = null;
                  notificationStream = this.getClass().getResourceAsStream("/newmail.amr");
                  notificationPlayer = Manager.createPlayer(notificationStream, "audio/amr");
                  notificationPlayer.realize();
               } catch (Exception e) {
               }
            }
            // Starting only from a state other than STARTED keeps an alert in progress from being
            // restarted.
            if (notificationPlayer.getState() != Player.STARTED) {
               try {
                  notificationPlayer.prefetch();
                  ((VolumeControl) notificationPlayer.getControl("VolumeControl")).setLevel(notificationVolume * 10);
                  ((VolumeControl) notificationPlayer.getControl("VolumeControl")).setMute(false);
                  notificationPlayer.start();
               } catch (Exception e) {
                  try {
                     notificationPlayer.stop();
                  } catch (Exception ignore) {
                  }
               }
            }
        } catch (Exception e) {
            try {
                notificationPlayer.stop();
            } catch (Exception ignore) {
            }
         }
       } else {
         // With no player, as after a failed start-up creation, the player is built, prepared and
         // started in one go.
         try {
               try {
                     notificationStream.close();
                  } catch (Exception ignore) {}
                  notificationPlayer = null;
                  notificationStream = this.getClass().getResourceAsStream("/newmail.amr");
                  notificationPlayer = Manager.createPlayer(notificationStream, "audio/amr");
                  notificationPlayer.realize();
                  notificationPlayer.prefetch();
                  ((VolumeControl) notificationPlayer.getControl("VolumeControl")).setLevel(notificationVolume * 10);
                  ((VolumeControl) notificationPlayer.getControl("VolumeControl")).setMute(false);
                 try {
                    notificationPlayer.start();
                 } catch (Exception e) {}
              } catch (Exception e) {
                 try {
                    notificationPlayer.stop();
                 } catch (Exception ignore) {}
              }
        }    
     
    }

    /**
     * Stores the from-address on the given client and returns it unchanged.
     */
    public static String setFromAddress(CYahooMailClient client, String value) {
        client.fromAddress = value;
        return value;
    }

    /**
     * Flattens HTML to text in two passes. The first drops tags and turns those starting with
     * "<br" into line breaks; the second replaces entities found in htmlEntities. "a<br/>b&amp;c"
     * gives "a", a line break and "b&c". Carriage returns are dropped and other line breaks become
     * spaces first.
     */
    private String htmlToText(String str) {
        str = StringReplacer.replaceAll(str, "\r", "");
        str = StringReplacer.replaceAll(str, "\n", " ");
        StringBuffer buf = new StringBuffer(str.length());
        int p = 0;
        int end = str.length();
        // strip tags, turning <br> into line breaks
        while (p >= 0 && p < end) {
            int index = str.indexOf("<", p);
            // Text before the tag is copied, then the closing ">" is searched for after the "<".
            if (index >= p) {
                if (index > p) {
                    buf.append(str.substring(p, index));
                    p = str.indexOf(">", index + 1);
                } else if (index == p) {
                    p = str.indexOf(">", index + 1);
                }

                if (p > index) {
                    int tagEnd = p + 1;
                    String tag = str.substring(index, tagEnd);
                    if (tag.length() >= 3) {
                        // Only the first three characters are compared, ignoring case, so "<br>",
                        // "<BR/>" and "<br />" all give a line break.
                        if (tag.toLowerCase().substring(0, 3).compareTo("<br") == 0) {
                            buf.append("\n");
                        }
                    }
                    p = tagEnd;
                } else {
                    // A "<" with no later ">" is kept as a literal character and scanning goes on
                    // after it.
                    p = index + 1;
                    buf.append(str.substring(index, p));
                }
            } else {
                buf.append(str.substring(p));
                p = -1;
            }
        }
        str = buf.toString();
        int index;
        p = 0;
        end = str.length();
        buf.delete(0, buf.capacity());
        // replace known entities
        while (p >= 0 && p < end) {
            index = str.indexOf("&", p);
            if (index >= p) {
                if (index > p) {
                    buf.append(str.substring(p, index));
                    p = str.indexOf(";", index + 1);
                } else if (index == p) {
                    p = str.indexOf(";", index + 1);
                }
                if (p > index) {
                    int entityEnd = p + 1;
                    String entity = str.substring(index, entityEnd);
                    String replacement = (String) htmlEntities.get(entity);
                    // An unknown entity keeps its "&" and scanning restarts right after it, so the
                    // rest of the entity is copied as plain text.
                    if (replacement == null) {
                        buf.append(str.charAt(index));
                        p = index + 1;
                    } else {
                        buf.append(replacement);
                        p = entityEnd;
                    }
                } else {
                    buf.append(str.charAt(index));
                    p = index + 1;
                }
            } else {
                buf.append(str.substring(p));
                p = -1;
            }
        }
        return buf.toString();
    }

    /**
     * Keys include the closing semicolon, matching how htmlToText cuts an entity from "&" through
     * ";".
     */
    private void initEntities() {
        htmlEntities = new Hashtable();
        htmlEntities.put("&lt;", "<");
        htmlEntities.put("&quot;", "\"");
        htmlEntities.put("&#39;", "'");
        htmlEntities.put("&cent;", "\u00a2");
        htmlEntities.put("&yen;", "\u00a5");
        htmlEntities.put("&uml;", "\ufffd");
        htmlEntities.put("&#171;", "\ufffd");
        htmlEntities.put("&reg;", "\u00ae");
        htmlEntities.put("&plusmn;", "\u00b1");
        htmlEntities.put("&acute;", "\ufffd");
        htmlEntities.put("&middot;", "\ufffd");
        htmlEntities.put("&ordm;", "\ufffd");
        htmlEntities.put("&frac12;", "\ufffd");
        htmlEntities.put("&Agrave;", "\ufffd");
        htmlEntities.put("&Atilde;", "\ufffd");
        htmlEntities.put("&AElig;", "\ufffd");
        htmlEntities.put("&Eacute;", "\ufffd");
        htmlEntities.put("&Igrave;", "\ufffd");
        htmlEntities.put("&Ograve;", "\ufffd");
        htmlEntities.put("&Otilde;", "\ufffd");
        htmlEntities.put("&Oslash;", "\u00d8");
        htmlEntities.put("&Ucirc;", "\ufffd");
        htmlEntities.put("&THORN;", "\u00de");
        htmlEntities.put("&aacute;", "\ufffd");
        htmlEntities.put("&auml;", "\ufffd");
        htmlEntities.put("&ccedil;", "\ufffd");
        htmlEntities.put("&ecirc;", "\ufffd");
        htmlEntities.put("&iacute;", "\ufffd");
        htmlEntities.put("&eth;", "\u00f0");
        htmlEntities.put("&oacute;", "\ufffd");
        htmlEntities.put("&ouml;", "\ufffd");
        htmlEntities.put("&ugrave;", "\ufffd");
        htmlEntities.put("&uuml;", "\ufffd");
        htmlEntities.put("&yuml;", "\ufffd");
        htmlEntities.put("&#353;", "\u0161");
        htmlEntities.put("&#338;", "\u0152");
        htmlEntities.put("&gt;", ">");
        htmlEntities.put("&nbsp;", " ");
        htmlEntities.put("&pound;", "\ufffd");
        htmlEntities.put("&brvbar;", "\u00a6");
        htmlEntities.put("&copy;", "\ufffd");
        htmlEntities.put("&not;", "\u00ac");
        htmlEntities.put("&macr;", "\u00af");
        htmlEntities.put("&sup2;", "\u00b2");
        htmlEntities.put("&micro;", "\ufffd");
        htmlEntities.put("&cedil;", "\u00b8");
        htmlEntities.put("&raquo;", "\ufffd");
        htmlEntities.put("&frac34;", "\u00be");
        htmlEntities.put("&Auml;", "\ufffd");
        htmlEntities.put("&Ccedil;", "\ufffd");
        htmlEntities.put("&Ecirc;", "\ufffd");
        htmlEntities.put("&Oacute;", "\ufffd");
        htmlEntities.put("&Ouml;", "\ufffd");
        htmlEntities.put("&Ugrave;", "\ufffd");
        htmlEntities.put("&Uuml;", "\ufffd");
        htmlEntities.put("&szlig;", "\u00df");
        htmlEntities.put("&acirc;", "\ufffd");
        htmlEntities.put("&aring;", "\ufffd");
        htmlEntities.put("&egrave;", "\ufffd");
        htmlEntities.put("&euml;", "\ufffd");
        htmlEntities.put("&icirc;", "\ufffd");
        htmlEntities.put("&ntilde;", "\ufffd");
        htmlEntities.put("&ocirc;", "\ufffd");
        htmlEntities.put("&divide;", "\ufffd");
        htmlEntities.put("&uacute;", "\ufffd");
        htmlEntities.put("&yacute;", "\u00fd");
        htmlEntities.put("&euro;", "\ufffd");
        htmlEntities.put("&#381;", "\u017d");
        htmlEntities.put("&#339;", "\u0153");
        htmlEntities.put("&amp;", "&");
        htmlEntities.put("&iexcl;", "\ufffd");
        htmlEntities.put("&curren;", "\u00a4");
        htmlEntities.put("&sect;", "\ufffd");
        htmlEntities.put("&ordf;", "\u00aa");
        // Soft hyphens are removed entirely.
        htmlEntities.put("&shy;", "");
        htmlEntities.put("&deg;", "\u00b0");
        htmlEntities.put("&sup3;", "\u00b3");
        htmlEntities.put("&para;", "\ufffd");
        htmlEntities.put("&sup1;", "\u00b9");
        htmlEntities.put("&frac14;", "\u00bc");
        htmlEntities.put("&iquest;", "\ufffd");
        htmlEntities.put("&Acirc;", "\ufffd");
        htmlEntities.put("&Aring;", "\ufffd");
        htmlEntities.put("&Egrave;", "\ufffd");
        htmlEntities.put("&Euml;", "\ufffd");
        htmlEntities.put("&Icirc;", "\ufffd");
        htmlEntities.put("&Ntilde;", "\ufffd");
        htmlEntities.put("&Ocirc;", "\ufffd");
        htmlEntities.put("&times;", "\u00d7");
        htmlEntities.put("&Uacute;", "\ufffd");
        htmlEntities.put("&agrave;", "\ufffd");
        htmlEntities.put("&atilde;", "\ufffd");
        htmlEntities.put("&aelig;", "\ufffd");
        htmlEntities.put("&eacute;", "\ufffd");
        htmlEntities.put("&igrave;", "\ufffd");
        htmlEntities.put("&iuml;", "\ufffd");
        htmlEntities.put("&ograve;", "\ufffd");
        htmlEntities.put("&otilde;", "\ufffd");
        htmlEntities.put("&oslash;", "\ufffd");
        htmlEntities.put("&ucirc;", "\ufffd");
        htmlEntities.put("&thorn;", "\u00fe");
        htmlEntities.put("&#352;", "\u0160");
        htmlEntities.put("&#382;", "\u017e");
        htmlEntities.put("&#376;", "\u0178");
        htmlEntities.put("&bull;", "\u2022");
    }

    /**
     * Takes a folder tree and records the index of each special system folder by comparing display
     * names with the localized names that parseFolders gives them. An index whose folder is not
     * found keeps its previous value, and children must not be null.
     */
    public final void setFolders(FolderNode folders) {
        this.folderList = folders;
        FolderNode[] children = this.folderList.children;
        for (int i = 0; i < children.length; i++) {
            if (children[i].info.folder.displayName.compareTo(Localizer.getText("KTextInbox")) == 0 && children[i].info.system) {
                inboxIndex = i;
            } else if (children[i].info.folder.displayName.compareTo(Localizer.getText("KTextSent")) == 0 && children[i].info.system) {
                sentIndex = i;
            } else if (children[i].info.folder.displayName.compareTo(Localizer.getText("KTextDraft")) == 0 && children[i].info.system) {
                draftIndex = i;
            } else if (children[i].info.folder.displayName.compareTo(Localizer.getText("KTextSpam")) == 0 && children[i].info.system) {
                spamIndex = i;
            } else if (children[i].info.folder.displayName.compareTo(Localizer.getText("KTextTrash")) == 0 && children[i].info.system) {
                trashIndex = i;
            } else if (children[i].info.folder.displayName.compareTo(Localizer.getText("KTextConversation")) == 0 && children[i].info.system) {
                conversationIndex = i;
            } else if (children[i].info.folder.displayName.compareTo(Localizer.getText("KTextMobileDraft")) == 0 && children[i].info.system) {
                mobileDraftIndex = i;
            }
        }
        
    }


    private UpdateNotifier updateNotifier;
    private Timer updateTimer;
    public static Analytics analytics;

    /**
     * Deletes every record store except those whose name starts with "mail" or contains one of the
     * three kept markers; a store that cannot be deleted is skipped.
     */
    public static void clearRecordStores() {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; i < stores.length; i++) {
            if (stores[i].startsWith("mail") || stores[i].indexOf("_midlet_version") != -1 || stores[i].indexOf("_locale_stored") != -1 || stores[i].indexOf("_bundle_stored") != -1) {
                continue;
            }
            try {

                RecordStore.deleteRecordStore(stores[i]);
            } catch (RecordStoreException rex) {
                continue;
            }
        }
    }

    /**
     * Static accessors give other classes the client's private session values.
     */
    public static String deviceIdOf(CYahooMailClient client) {
        return client.deviceId;
    }

    public static String userNameOf(CYahooMailClient client) {
        return client.userName;
    }

    public static String sessionTokenOf(CYahooMailClient client) {
        return client.sessionToken;
    }

    public static String getFromAddress(CYahooMailClient client) {
        return client.fromAddress;
    }

    /**
     * Returns the from-address, null until setFromAddress has run.
     */
    public String getStatus() {
        return fromAddress;
    }

    // Only passed to HttpClient.httpDownload as its listener, which reports nothing back
    public void onResponse(Exception error, byte[] data, int code) {
    }

    /**
     * Set through setFromAddress and read through getFromAddress and getStatus.
     */
    private String fromAddress;

    // rethrows any throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time. Callers write throw before
        // the call only to satisfy the compiler; the method never returns.
        throw (T) thrown;
    }
}
