/*
 * Robolectric tests that drive MainActivity the way the Unity host would and check what it sends
 * back by reading log lines: the SDK stub logs each answer under "LehihiGameSDK" and the Unity
 * stub logs each message under "Unity" as OBJECT.METHOD(MESSAGE). Each test starts from a fresh
 * SDK instance and a set-up activity. It then calls public methods or the reflected buyproduct,
 * and advances the main looper so that posted or delayed work runs before the asserts. Several
 * tests depend on the stub's login numbering, where the n-th successful login gives uid n and
 * username "player" + n.
 */
package com.renbelio.lehaihaisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zqhy.sdk.platform.LehihiGameSDKApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches the stub's "login -> onLoginSuccess(...)" line through find, so the prefix is
     * skipped. Group 1 is the uid, 2 the username and 3 the token; [\w-]+ is needed because the
     * token is a UUID with hyphens.
     */
    private static final Pattern LOGIN = Pattern.compile("onLoginSuccess\\(uid=(\\d+), username=(\\w+), token=([\\w-]+)\\)");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startActivity() throws Exception {
        // The SDK keeps its one instance in a static field, which Robolectric keeps between tests.
        Field instance = LehihiGameSDKApi.class.getDeclaredField("instance");
        // With the field cleared, the next getInstance builds a new instance, so initialised,
        // paid, the session token and the uid counter all start over and the first login in every
        // test is uid 1, player1.
        instance.setAccessible(true);
        instance.set(null, null);
        // setup() runs create, start and resume, which the first test expects to leave "float
        // window shown" as the last SDK line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // Job 1
    @Test
    public void lifecycleShowsHidesAndDestroysTheFloat() {
        assertEquals("float window shown", lastSdkLine());
        // Pause and stop run together and only the last line is checked, so the test does not tell
        // which of the two hides the float.
        controller.pause().stop();
        assertEquals("float window hidden", lastSdkLine());
        controller.destroy();
        assertEquals("float window destroyed", lastSdkLine());
    }

    // Job 2
    @Test
    public void initAnswersUnityAndRegistersReLogin() {
        activity.initSDK();
        // contains searches the whole list of Unity messages, so other messages may be sent before
        // or after these.
        assertTrue(unity().contains("XiaoQiPay.showLog(OWRewardedAd--init:初始化成功--------)"));
        assertTrue(unity().contains("XiaoQiPay.initCB(1)"));
        assertTrue(sdk().contains("re-login callback registered"));
    }

    // Job 3
    @Test
    public void buyBeforeInitAndLoginLogsInThenPays() throws Exception {
        // setPaid must come before buy: otherwise the stub fails the payment as unpaid.
        // getInstance here creates the same instance MainActivity will use.
        LehihiGameSDKApi.getInstance().setPaid(true);
        buy("1001", "60钻石", "6");
        assertTrue(unity().contains("XiaoQiPay.initCB(1)"));
        String token = login(0).group(3);
        // Right after buy, login has happened but no pay line has, so the payment is expected to
        // be posted for later on the main looper.
        assertFalse(lastSdkLine().startsWith("pay("));

        idle500ms();
        String pay = lastSdkLine();
        // "6" is expected to arrive as the float 6.0, because PayParams.amount is a float and
        // concatenation prints it that way.
        assertTrue(pay, pay.startsWith("pay(username=player1, token=" + token + ", amount=6.0, product_name=60钻石, extendsinfo="));
        // extendsinfo must be digits that end in the item ID, with at least one digit in front.
        // For example, extendsinfo=170001001 passes, but a bare 1001 fails.
        assertTrue(pay, pay.matches(".*extendsinfo=\\d+1001\\) -> onPaySuccess"));
        assertEquals("XiaoQiPay.OnBuy(1001)", lastUnity());
        assertEquals("支付成功，商品名为--60钻石", ShadowToast.getTextOfLatestToast());
    }

    // Job 4
    @Test
    public void accountSwitchLogsInAgainAndNextBuyPaysWithTheNewAccount() throws Exception {
        activity.initSDK();
        buy("1001", "60钻石", "6");
        idle500ms();
        String oldToken = login(0).group(3);

        // switchAccount clears the session token and calls the callback that initSDK registered.
        // The test expects that callback to log in again, which gives uid 2 and player2.
        LehihiGameSDKApi.getInstance().switchAccount();
        Matcher relogin = login(1);
        assertEquals("2", activity.uid);
        assertEquals(relogin.group(2), activity.username);
        assertEquals(relogin.group(3), activity.token);
        assertNotEquals(oldToken, activity.token);

        LehihiGameSDKApi.getInstance().setPaid(true);
        buy("1002", "月卡", "30");
        // No idle is needed this time: once logged in, the buy pays at once. It must use the new
        // token, since the stub rejects any token that is not the current session's.
        assertTrue(lastSdkLine(), lastSdkLine().startsWith("pay(username=player2, token=" + relogin.group(3) + ","));
        assertEquals("XiaoQiPay.OnBuy(1002)", lastUnity());
    }

    @Test
    public void reLoginThatDoesNotCompleteMakesTheNextBuyLogInAgain() throws Exception {
        activity.initSDK();
        buy("1001", "60钻石", "6");
        idle500ms();
        // Kept so that the network can be restored after loseNetwork replaces it with null.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        loseNetwork();
        LehihiGameSDKApi.getInstance().switchAccount();
        // The failed login returns before the uid counter is raised, so the retry in this test
        // still gets uid 2 and player2.
        assertEquals("login -> onNoNetWork", lastSdkLine());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        LehihiGameSDKApi.getInstance().setPaid(true);
        buy("1002", "月卡", "30");
        idle500ms();
        // login(1) only exists if the buy logged in again, which is what this test is checking.
        assertTrue(lastSdkLine(), lastSdkLine().startsWith("pay(username=player2, token=" + login(1).group(3) + ","));
        assertEquals("XiaoQiPay.OnBuy(1002)", lastUnity());
    }

    // Job 5
    @Test
    public void exitAfterInitEndsTheGameOnQuit() {
        activity.initSDK();
        activity.exit();
        exitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is expected to run from the main looper, so the looper is
        // idled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("XiaoQiPay.showLog(OWRewardedAd--退出)", lastUnity());
        assertTrue(activity.isFinishing());
    }

    // Job 6
    @Test
    public void showLogRelaysToUnity() {
        activity.showLog("text");
        assertEquals("XiaoQiPay.showLog(OWRewardedAd--text)", lastUnity());
    }

    @Test
    public void unpaidBuyFails() throws Exception {
        buy("1001", "60钻石", "6");
        idle500ms();
        // The stub's failure message "unpaid: 60钻石" is expected to be forwarded unchanged to
        // payOtherFail.
        assertEquals("XiaoQiPay.payOtherFail(unpaid: 60钻石)", lastUnity());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBuyWhileLoggedInPaysAtOnceWithTheSameAccount() throws Exception {
        LehihiGameSDKApi.getInstance().setPaid(true);
        buy("1001", "60钻石", "6");
        idle500ms();
        buy("1002", "月卡", "30");
        assertEquals("XiaoQiPay.OnBuy(1002)", lastUnity());
        assertTrue(lastSdkLine().startsWith("pay(username=player1, token=" + login(0).group(3) + ","));
        // Only login lines start with "login", so a count of 1 shows that the second buy reused
        // the session.
        assertEquals(1, sdk().stream().filter(line -> line.startsWith("login")).count());
    }

    // No network
    @Test
    public void initWithNoNetworkToastsAndSendsNoInitCallback() {
        loseNetwork();
        activity.initSDK();
        assertEquals("无网络", ShadowToast.getTextOfLatestToast());
        assertFalse(unity().stream().anyMatch(message -> message.startsWith("XiaoQiPay.initCB")));
    }

    @Test
    public void buyWhileLoggedInWithNoNetworkFails() throws Exception {
        // The first buy logs in, and its payment fails as unpaid; only the second buy meets the
        // missing network.
        buy("1001", "60钻石", "6");
        idle500ms();
        loseNetwork();
        buy("1002", "月卡", "30");
        // A pay answered with onNoNetWork is expected to give payFail with the item ID, not
        // payOtherFail.
        assertEquals("XiaoQiPay.payFail(1002)", lastUnity());
    }

    // Exit
    @Test
    @SuppressWarnings("deprecation") // Dialog.onBackPressed is how the player backs out
    public void continueOrBackingOutOfExitKeepsTheGameRunning() {
        activity.initSDK();
        activity.exit();
        exitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk().contains("exit dialog -> onContinueGame"));

        activity.exit();
        // The stub's exit dialog sets a cancel listener, and backing out cancels the dialog, which
        // logs onCancel.
        exitDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk().contains("exit dialog -> onCancel"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitBeforeInitExitsLocally() {
        activity.exit();
        // With the SDK not initialised, the stub skips the dialog and calls the local exit
        // callback. gameId=0 is the value the activity passes.
        assertEquals("exit(gameId=0) -> onLocalExit", lastSdkLine());
        assertTrue(activity.isFinishing());
    }

    private void buy(String itemID, String itemName, String price) throws Exception {
        // getDeclaredMethod finds the method whatever its access, and setAccessible lets invoke
        // call it. Anything the method throws arrives wrapped in InvocationTargetException.
        Method buyproduct = MainActivity.class.getDeclaredMethod("buyproduct", String.class, String.class, String.class);
        buyproduct.setAccessible(true);
        buyproduct.invoke(activity, itemID, itemName, price);
    }

    private static void idle500ms() {
        // Advances the fake clock by 500 ms and runs every main-looper task due by then, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void loseNetwork() {
        // A null active network makes the stub's hasNetwork false for init, login and pay.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static AlertDialog exitDialog() {
        // This is the dialog most recently built, which is the exit dialog from the last exit()
        // call.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The index-th login the SDK answered. */
    private static Matcher login(int index) {
        List<Matcher> logins = new ArrayList<>();
        for (String line : sdk()) {
            Matcher matcher = LOGIN.matcher(line);
            if (matcher.find()) {
                logins.add(matcher);
            }
        }
        // Matchers are kept after find, so their groups stay readable. An index past the number of
        // logins throws IndexOutOfBoundsException.
        return logins.get(index);
    }

    private static List<String> unity() {
        return messages("Unity");
    }

    private static List<String> sdk() {
        return messages("LehihiGameSDK");
    }

    private static String lastUnity() {
        return last(unity());
    }

    private static String lastSdkLine() {
        return last(sdk());
    }

    private static String last(List<String> messages) {
        // Throws when no line was logged under the tag.
        return messages.get(messages.size() - 1);
    }

    private static List<String> messages(String tag) {
        List<String> messages = new ArrayList<>();
        // Lines come back in the order they were logged, which last() and login(index) rely on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
