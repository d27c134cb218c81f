/*
 * Small helpers: byte and character conversions, screen height, the SDK version label and the
 * build variant flag. getCommand pulls command name and value pairs out of a configuration file
 * line by line with a regular expression.
 */
package com.elmeno.ble;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrUtil {
    /**
     * The build variant: "elmeno", or "sf" when the SF host loads the plug-in.
     */
    public static String MANUFACTURER = "elmeno";

    /**
     * Needs CommandName before Value, both in double quotes and separated only by whitespace, e.g.
     * CommandName="A" Value="1".
     */
    private static final Pattern COMMAND = Pattern.compile("CommandName=\"([^\"]*)\"\\s+Value=\"([^\"]*)\"");

    /**
     * Reads the byte as unsigned: (byte) -1 gives 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static char byteAsciiToChar(int ascii) {
        return (char) ascii;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getSDKVersion() {
        return "SDK version " + BuildConfig.VERSION_NAME;
    }

    /**
     * Reads a configuration in the form written for GET_XML and returns each command's name and
     * value joined by ";;".
     */
    public static String getCommand(String xmlPath) {
        StringBuilder commands = new StringBuilder();
        // A pair split across two lines is not matched. Name and value are joined with no
        // separator, so two such lines give "A1;;B2". On an IOException the pairs found so far are
        // returned, possibly "".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(xmlPath), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = COMMAND.matcher(line);
                while (matcher.find()) {
                    if (commands.length() > 0) {
                        commands.append(";;");
                    }
                    commands.append(matcher.group(1)).append(matcher.group(2));
                }
            }
        } catch (IOException e) {
            LogUtil.e("StrUtil", "getCommand " + xmlPath + ": " + e);
        }
        return commands.toString();
    }
}
