/*
 * Holds state shared across the whole process in static fields that activities read and write
 * directly. The download screens set isOnline to false and isOfflineList to true. Those screens
 * also restore secretKey and ivSpec from preferences and keep the loaded films and serials here.
 */
package app.online.mobile.hejo;

import android.app.Application;

import app.model.ChannelItem;
import app.model.EpisodeItem;
import app.model.MovieItem;
import app.model.SerialItem;

import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class GlobalVariables extends Application{

    public static String sessionToken = "";
    public static String language = "";
    public static String quality = "720p";
    public static String categoryId = "0";
    public static String filmId = "0";
    public static String seriesId = "0";
    public static String episodeId = "0";
    public static String currentUser;
    public static String channelId = "0";
    public static boolean isOnline = true;
    public static boolean loggedOut = false;
    /**
     * Stays null until a download screen's setupEncryption sets it. That method sets it together
     * with ivSpec.
     */
    public static SecretKey secretKey;
    public static AlgorithmParameterSpec ivSpec;
    /**
     * Starts as an empty list. The other lists start as null.
     */
    public static List<ChannelItem> receiverList = new ArrayList<ChannelItem>();
    public static List<ChannelItem> pendingReceivers;
    public static List<MovieItem> films;
    public static List<EpisodeItem> serials;
    public static List<SerialItem> itemList;
    public static boolean isOfflineList = false;
}
