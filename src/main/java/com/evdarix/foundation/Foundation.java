/*
 * Gathers static helpers: building a FoundationContext from an Android Context and key strings,
 * showing an error dialog that closes the screen, and deriving fixed-length user and app strings
 * from an identifier by repeated MD5 hashing.
 */
package com.evdarix.foundation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Foundation {
    public static FoundationContext createContext(final Context context) {
        return new FoundationContext(context, "0000000000000000000000000000000000", "00000000000000000000000000000000");
    }

    /** Tells the user the content is damaged and finishes the activity once the dialog is closed. */
    public static synchronized void errorMessage(final Context context) {
        // context must be an Activity, since both listeners cast it to finish it;
        // setCancelable(true) lets the back key dismiss the dialog, which goes through onCancel
        // and also finishes the activity.
        new AlertDialog.Builder(context)
                .setMessage("L'application a d\u00e9tect\u00e9 un probl\u00e8me avec ce contenu. Nous vous proposons de le supprimer et le t\u00e9l\u00e9charger de nouveau gratuitement. Si le probl\u00e8me persiste, veuillez prendre contact avec votre service client.")
                .setPositiveButton("fermer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) context).finish();
                    }
                }).setCancelable(true).show();
    }

    public static FoundationContext createContext(Context context, String app, String usr) {
        return new FoundationContext(context, app, usr);
    }

    /**
     * Grows the mask by hashing the identifier with the USR marker and the current mask length
     * until it holds at least 32 characters, then cuts it to exactly 32; putting the length in the
     * input makes each round hash a different string. A null identifier returns null.
     */
    public static String toUsr(String emailOrId) {
        if (emailOrId == null) {
            return null;
        }
        String mask = "";
        while (mask.length() < 32) {
            mask = mask + MD5.encode(emailOrId + "USR\u00a3" + mask.length() + "");
        }
        return mask.substring(0, 32);
    }

    /**
     * Same scheme as toUsr, with the APP marker and a length of 34.
     */
    public static String toApp(String appId) {
        if (appId == null) {
            return null;
        }
        String mask = "";
        while (mask.length() < 34) {
            mask = mask + MD5.encode(appId + "APP$" + mask.length() + "");
        }
        return mask.substring(0, 34);
    }
}
