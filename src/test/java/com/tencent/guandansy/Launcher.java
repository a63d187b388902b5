/*
 * Drives MainActivity under Robolectric from system properties, standing in for the Unity side.
 * The single test builds the activity and then replays a list of named calls by reflection. After
 * each call it prints the return value or the thrown cause, then any new permission request and
 * every activity started since the last call. findMethod matches a call by name and argument count
 * only, so every argument is passed as a String. The main looper is idled after each call so that
 * posted work runs before its effects are read.
 */
package com.tencent.guandansy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The start: Robolectric plays Android and the command line plays Unity. Android starts
 * MainActivity, with -Duri as a deep link when given; then each call of -Dcalls ("Method a,b,c;
 * Method2 x", an empty argument between two commas) runs in order, and what Android would show
 * is printed. Left out of the normal test run; run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() {
        // Sends android.util.Log output to the console, so messages the stubs log appear in order
        // among the printed lines.
        ShadowLog.stream = System.out;
        String uri = System.getProperty("uri", "").trim();
        // A blank or missing uri gives a plain MAIN launch with no data; any other value becomes
        // the data of a VIEW intent.
        Intent launch = new Intent(uri.isEmpty() ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
        if (!uri.isEmpty()) {
            launch.setData(Uri.parse(uri));
        }
        System.out.println("== Android starts MainActivity: " + launch);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // Taken before the loop so that a request made during setup is not reported as caused by
        // the first call.
        ShadowActivity.PermissionsRequest lastRequest = shadowOf(activity).getLastRequestedPermission();
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            // Splits at the first run of whitespace only, so "Method a, b" gives the name Method
            // and the text "a, b", whose second argument keeps its leading space.
            String[] parts = call.split("\\s+", 2);
            String name = parts[0];
            // The limit of -1 keeps empty trailing pieces, so "x," gives two arguments, "x" and
            // "". A call with no text after its name gets zero arguments.
            String[] args = parts.length > 1 ? parts[1].split(",", -1) : new String[0];
            System.out.println("== Unity calls " + name + Arrays.toString(args));
            try {
                Method method = findMethod(name, args.length);
                // The cast spreads the array into separate String arguments instead of passing it
                // as one Object.
                Object result = method.invoke(activity, (Object[]) args);
                if (method.getReturnType() != void.class) {
                    System.out.println("   returned " + result);
                }
            } catch (InvocationTargetException e) {
                // The method itself threw; the wrapper is dropped and the real cause is printed.
                System.out.println("   threw " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
            } catch (ReflectiveOperationException e) {
                // Covers a name and count that findMethod could not match, and reflective access
                // failures; the run goes on with the next call.
                System.out.println("   no such call: " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Compared by reference, so a new request is noticed even when it repeats the same
            // permission and code.
            if (request != lastRequest) {
                System.out.println("   requested permissions " + Arrays.toString(request.requestedPermissions)
                        + " with request code " + request.requestCode);
                lastRequest = request;
            }
            // Each getNextStartedActivity call removes one intent from the queue, so this loop
            // drains every activity started by the call.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("   started activity " + started + " data=" + started.getData()
                        + " flags=0x" + Integer.toHexString(started.getFlags()));
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    // The user dismisses the dialog, so a later request can be made.
                    shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
                }
            }
        }
        System.out.println("== Android closes MainActivity");
        // Runs the closing callbacks, so their effects are printed before the test ends.
        controller.pause().stop().destroy();
    }

    /**
     * Returns the first public method, inherited ones included, with this name and parameter
     * count. getMethods has no fixed order, so which overload of the same arity wins is not
     * defined.
     */
    private static Method findMethod(String name, int arity) throws NoSuchMethodException {
        for (Method method : MainActivity.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + arity + " arguments");
    }
}
