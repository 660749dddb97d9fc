/*
 * Stand-in for the game's JavaScript side (which is not part of this project). It launches the
 * game through GameHost, then reads standard input line by line. Each line names a public static
 * method of AppActivity with its arguments (quoted strings, numbers, true/false), which it calls
 * by reflection as the engine's bridge does; a Context parameter gets the game's activity. Two
 * more lines play the player: `click "text"` clicks the visible view with that text on top, and
 * `back` presses back. A line `server METHOD args` calls a public method of the stand-in server
 * (e.g. `server player "Kid" 8` makes a player under 18 the one signed in to the sign-in service).
 * A line `page OBJECT.METHOD args` plays the script of the web page on top: it calls that method of
 * the page's JS interface object (e.g. `page NativeBridge.notice '{"handlerName": ...}'`) and
 * prints what the script gets back (return, and `page:` for a bridge's answer). After each line it
 * lets the game settle and prints the return value, every string handed to evalString since, and
 * the activity or dialog now on top with its texts.
 * `./start` runs it.
 */
package com.cocos.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.cocos.game.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameConsole {

    @Test
    public void play() throws Exception {
        GameHost host = GameHost.launch();
        int seen = 0;
        System.out.println("== started");
        seen = report(host, null, seen);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> words = split(line);
            String name = words.remove(0);
            Object result = null;
            try {
                if (name.equals("click")) {
                    result = host.click(words.get(0));
                } else if (name.equals("back")) {
                    host.back();
                } else if (name.equals("page")) {
                    WebView page = host.webView();
                    String before = shadowOf(page).getLastEvaluatedJavascript();
                    String[] call = words.remove(0).split("\\.", 2);
                    result = host.callPage(call[0], call[1], words.toArray(new String[0]));
                    String answer = shadowOf(page).getLastEvaluatedJavascript();
                    if (answer != before) {
                        System.out.println("page: " + answer);
                    }
                } else if (name.equals("server")) {
                    result = call(host, host.server(), words.remove(0), words);
                    host.settle();
                } else {
                    result = call(host, null, name, words);
                    host.settle();
                }
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
                host.settle();
            }
            seen = report(host, result, seen);
        }
        System.out.println("== end of input");
    }

    private static int report(GameHost host, Object result, int seen) {
        if (result != null) {
            System.out.println("return: " + result);
        }
        List<String> evaluated = CocosJavascriptJavaBridge.evaluated();
        for (int i = seen; i < evaluated.size(); i++) {
            System.out.println("js: " + evaluated.get(i));
        }
        System.out.print("top: " + host.describeTop());
        return evaluated.size();
    }

    /** Calls AppActivity's static method [name], or [target]'s public method if it is given. */
    private static Object call(GameHost host, Object target, String name, List<String> args) throws Exception {
        for (Method method : (target == null ? AppActivity.class : target.getClass()).getMethods()) {
            if (!method.getName().equals(name) || (target == null) != Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> type : types) {
                if (Context.class.isAssignableFrom(type)) {
                    values.add(host.game());
                } else if (next < args.size()) {
                    values.add(convert(args.get(next++), type));
                }
            }
            if (values.size() == types.length && next == args.size()) {
                return method.invoke(target, values.toArray());
            }
        }
        throw new NoSuchMethodException((target == null ? "AppActivity." : "server ") + name + " with " + args.size() + " arguments");
    }

    private static Object convert(String word, Class<?> type) {
        if (type == String.class) {
            return word;
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == long.class) {
            return Long.parseLong(word);
        } else if (type == float.class) {
            return Float.parseFloat(word);
        } else if (type == double.class) {
            return Double.parseDouble(word);
        }
        throw new IllegalArgumentException("cannot pass " + word + " as " + type.getName());
    }

    /** Splits a line into words; a quoted word may hold spaces and \" or \\ escapes. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder word = new StringBuilder();
                i++;
                while (i < line.length() && line.charAt(i) != c) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                        i++;
                    }
                    word.append(line.charAt(i++));
                }
                i++;
                words.add(word.toString());
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                words.add(line.substring(start, i));
            }
        }
        return words;
    }
}
