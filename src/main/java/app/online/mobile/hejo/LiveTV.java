/*
 * Shows live TV categories in a drawer list and the channels of the chosen category in a grid,
 * loading both from the API address in the LoginAPI string resource. onCreate loads or creates an
 * AES key and IV in GlobalVariables, requests permissions, then wires the views; setupListeners
 * starts CategoriesTask, whose result picks the first category and chains CategoryChannelsTask
 * when receiverList already holds channels, or AllChannelsTask to fill that cache. The tasks, the
 * search box and the grid click share state through GlobalVariables: receiverList caches fetched
 * channels, pendingReceivers holds the ones on show, and categoryId the current category. Tapping
 * a grid cell hands its id to MainActivity through channelId.
 */
package app.online.mobile.hejo;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.ChannelAdapter2;
import app.adapters.LiveCategoryAdapter;

import app.model.ChannelItem;
import app.model.CountryItem;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the live channel screen; its inner tasks write into the outer fields, so they only
 * make sense while this activity is alive.
 */
public class LiveTV extends AppCompatActivity {

    /**
     * Preferences file named after the package; loadSecretKey keeps the Base64 key under "Secret"
     * and the IV as text under "ByteArray".
     */
    public SharedPreferences prefs;
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    public ListView channelList;
    public LiveCategoryAdapter catAdapter;
    public GridView catChannels;
    public ChannelAdapter2 adChannels;

    /**
     * Category whose channels the fetch tasks keep. It starts empty, so no channel matches it
     * until CategoriesTask or a category tap sets it.
     */
    public String catId = "";
    /**
     * Filled by CategoriesTask on its background thread, then handed to LiveCategoryAdapter; each
     * task run replaces it with a new list first.
     */
    public List<CountryItem> categories = new ArrayList<>();

    public ImageView menuButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_tv);

        Context context = getApplicationContext();
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Must follow the prefs assignment, since loadSecretKey reads and writes through prefs.
        loadSecretKey();

        GlobalVariables.isOnline = true;
        // android 6 further request permission
        requestAppPermissions();

        setupToolbarAndViews();
    }

    /**
     * On first run generates an AES key and a 16-byte random IV, stores both in GlobalVariables
     * and saves them; on later runs rebuilds both from the saved strings. Any exception only shows
     * its message as a toast and leaves the globals as they were.
     */
    public final void loadSecretKey() {
        try {
            String keyStr = prefs.getString("Secret", "");

            // matches("") is true only for the empty string, which is the default returned when no
            // key has been saved yet.
            if (keyStr.matches("")) {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                SecretKey secKey = keyGen.generateKey();
                GlobalVariables.secretKey = secKey;

                if (GlobalVariables.secretKey != null) {

                    keyStr = Base64.encodeToString(secKey.getEncoded(), Base64.DEFAULT);

                    // iv byte array
                    byte[] ivArray = new byte[16];
                    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                    random.nextBytes(ivArray);
                    GlobalVariables.ivSpec = new IvParameterSpec(ivArray);

                    // write to disk
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Secret", keyStr);
                    // Arrays.toString writes the IV as text such as "[12, -3, 7, ...]", the form
                    // the else branch parses back.
                    editor.putString("ByteArray", Arrays.toString(ivArray));
                    // commit writes synchronously, so the key and IV are on disk before onCreate
                    // goes on.
                    editor.commit();
                }

            } else {
                byte[] decodedKey = Base64.decode(keyStr, Base64.DEFAULT);

                // The key length is taken from the decoded bytes, so a saved 16-byte key gives a
                // 16-byte AES key.
                SecretKey originalKey = new SecretKeySpec(decodedKey, 0,
                        decodedKey.length, "AES");

                // iv
                String ivStr = prefs.getString("ByteArray", null);
                // With no saved IV neither global is assigned, so the decoded key is not used
                // either.
                if (ivStr != null) {
                    // Strips the brackets and splits on ", ": "[12, -3, 7]" becomes "12", "-3" and
                    // "7", each parsed to a signed byte, giving a 3-element array; a saved 16-byte
                    // IV gives 16 elements.
                    ivStr = ivStr.substring(1, ivStr.length() - 1);
                    String[] byteValues = ivStr.split(", ");
                    byte[] ivArray = new byte[byteValues.length];
                    for (int i = 0, len = ivArray.length; i < len; i++) {
                        ivArray[i] = Byte.parseByte(byteValues[i]);
                    }
                    GlobalVariables.secretKey = originalKey;
                    GlobalVariables.ivSpec = new IvParameterSpec(ivArray);
                }
            }

        } catch (Exception ex) {
            Toast.makeText(LiveTV.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * request application permissions
     */
    public void requestAppPermissions() {

        int hasInternetStatePermission = this.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        int hasInternetPermission = this.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        int hasWifiStatePermission = this.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        int hasWifiChangePermission = this.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
        int hasWakeLockPermission = this.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);

        List<String> permissions = new ArrayList<>();

        if (hasInternetStatePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (hasInternetPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }

        if (hasWifiStatePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (hasWifiChangePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        if (hasWakeLockPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WAKE_LOCK);
        }

        // An empty list means every permission is already held and no dialog appears.
        if (!permissions.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 100);
            }
        }
    }

    /**
     * Binds the views, sizes the grid, hooks up the drawer and navigation, and ends with
     * setupListeners, which starts the first network fetch; the views must be found first because
     * the tasks set adapters on channelList and catChannels.
     */
    public final void setupToolbarAndViews() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("LIVE TV CHANNELS");
        setSupportActionBar(toolbar);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
        ProgressBar progressBar2 = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar2.getIndeterminateDrawable().setColorFilter(0xDE06407B, PorterDuff.Mode.MULTIPLY);

        channelList = (ListView) findViewById(R.id.listView);
        ProgressBar progressBar3 = (ProgressBar) findViewById(R.id.progress);

        catChannels = (GridView) findViewById(R.id.grid_view);
        menuButton = (ImageView) findViewById(R.id.menu_btn);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // one grid column per 100dp of screen width
        float scale = getResources().getDisplayMetrics().density * 100.0F;
        // Example: a 1080-pixel-wide screen at density 3.0 gives scale 300 and n = 3, since the
        // int cast drops the 0.6; a screen narrower than 100dp gives 0.
        int n = (int) (getWindowManager().getDefaultDisplay().getWidth() / scale);

        catChannels.setNumColumns(n);
        catChannels.setVerticalScrollBarEnabled(false);
        catChannels.setHorizontalScrollBarEnabled(false);

        navigationView = findViewById(R.id.nvView);
        // Marks the first drawer entry as the current screen.
        navigationView.getMenu().getItem(0).setChecked(true);
        setupNavigationListener(navigationView);

        setupChannelClickListener(channelList);

        // Created after toolbar and drawerLayout are assigned, since the toggle's constructor
        // takes both.
        drawerToggle = createDrawerToggle();
        drawerLayout.addDrawerListener(drawerToggle);

        // Opens the drawer from the end side and swaps the button icon back to the plain menu
        // image.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.END);
                menuButton.setImageResource(R.drawable.ic_menubtn);
            }
        });

        setupListeners();
    }

    /**
     * Category taps reload the grid for that category and grid taps open a channel; CategoriesTask
     * starts only after both listeners exist.
     */
    public final void setupListeners() {
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The category id is whatever string the adapter item gives through toString().
                catId = catAdapter.getItem(position).toString();

                // Refetches only when a different category is picked. categoryId holds the category
                // currently shown.
                if (!catId.equals(GlobalVariables.categoryId)) {
                    GlobalVariables.categoryId = catId;
                    new CategoryChannelsTask(LiveTV.this).execute();
                }
            }
        });

        catChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChannel(position);
            }
        });

        new CategoriesTask(this).execute();
    }

    /**
     * Same rule as the list click listener: picking the category already shown starts no fetch.
     */
    public void selectCategory(int position) {
        catId = catAdapter.getItem(position).toString();

        if (!catId.equals(GlobalVariables.categoryId)) {
            GlobalVariables.categoryId = catId;
            new CategoryChannelsTask(LiveTV.this).execute();
        }
    }

    /**
     * Looks up the grid item's id in pendingReceivers. On a match, the id is passed to
     * MainActivity through channelId. With no match, or an empty list, nothing starts.
     */
    public void openChannel(int position) {

        // Runs at most pendingReceivers.size() times, re-reading the clicked item's id each pass,
        // and stops at the first case-insensitive match. Example: a clicked id "ab12" against a
        // second pending channel with id "AB12" sets channelId to "ab12" on the second pass.
        for (int i = 0; i < GlobalVariables.pendingReceivers.size(); i++) {
            String chid = adChannels.getItem(position).toString();

            if (chid.equalsIgnoreCase(GlobalVariables.pendingReceivers.get(i).getId())) {
                GlobalVariables.channelId = chid;

                startActivity(new Intent(LiveTV.this, MainActivity.class));
                break;
            }
        }
    }

    /**
     * Called once a category's channels have loaded, so the drawer used to pick it closes.
     */
    public void resetDrawerAndButton() {
        drawerLayout.closeDrawer(Gravity.END);
        menuButton.setImageResource(R.drawable.ic_menubtn);
    }

    public final ActionBarDrawerToggle createDrawerToggle() {
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    public final void setupNavigationListener(NavigationView navView) {
        // Set a Listener for navigation view
        navView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        handleNavigationItem(menuItem);
                        // Returning true marks the item as handled so the drawer shows it as
                        // selected.
                        return true;
                    }
                });
    }

    /**
     * Shows a toast with a category name, taken from the list's selected position rather than the
     * position passed to the callback.
     */
    public final void setupChannelClickListener(final ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int ch_id = listView.getSelectedItemPosition();
                String cname = catAdapter.getItem(ch_id).toString();
                Toast.makeText(LiveTV.this, cname, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts the screen for the chosen drawer entry; an id outside the listed cases starts nothing
     * but is still checked, set as title, and closes the drawer.
     */
    public void handleNavigationItem(MenuItem menuItem) {
        Intent intent;
        int nav_id = menuItem.getItemId();

        if (nav_id == R.id.offline) {
            intent = new Intent(LiveTV.this, OfflineMenu.class);
            startActivity(intent);
        } else {
            switch (nav_id) {
                case R.id.nav_second_fragment:
                    intent = new Intent(LiveTV.this, SerialTV.class);
                    startActivity(intent);
                    break;
                case R.id.nav_third_fragment:
                    intent = new Intent(LiveTV.this, VideoOnDemand.class);
                    startActivity(intent);
                    break;
                case R.id.nav_sixth_fragment:
                    // Sets the log-out flag before finishAffinity() clears this task, so Login
                    // starts with the flag set.
                    GlobalVariables.loggedOut = true;
                    finishAffinity();
                    intent = new Intent(LiveTV.this, Login.class);
                    startActivity(intent);
                    break;
                case R.id.nav_settings:
                    intent = new Intent(LiveTV.this, Settings.class);
                    startActivity(intent);
                    break;
            }
        }

        menuItem.setChecked(true);
        setTitle(menuItem.getTitle());
        // Close the navigation drawer
        drawerLayout.closeDrawers();
        // After any choice the menu button shows the open-drawer icon.
        menuButton.setImageResource(R.drawable.ic_opendrawer);
    }


    /**
     * Hooks the toolbar search box so a submitted query filters the channel grid; a missing search
     * item or an unexpected view type is swallowed and the menu still appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search_menu).getActionView();
            TextView id = (TextView) searchView.findViewById(R.id.search_src_text);

            // Links the box to this activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    searchChannels(s);
                    // Returning false lets the SearchView also run its default submit handling
                    // after the grid is filtered.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing alone filters nothing; only a submitted query does.
                    return false;
                }
            });

        } catch (NullPointerException | ClassCastException e) {
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nav_id = item.getItemId();
        // Activate the navigation drawer when select the home menu.
        if (nav_id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters the whole channel cache, across all categories, by case-insensitive substring of the
     * name and shows the matches in the grid. Example: "news" matches "WORLD NEWS" because both
     * sides are lower-cased; an empty query matches every cached channel, and an empty cache gives
     * an empty grid.
     */
    public void searchChannels(String name) {
        // A fresh list, so a later grid tap looks up its id among the search results only.
        GlobalVariables.pendingReceivers = new ArrayList<>();
        String st;

        for (int i = 0; i < GlobalVariables.receiverList.size(); i++) {
            st = GlobalVariables.receiverList.get(i).getName();

            if (st.toLowerCase().contains(name.toLowerCase())) {
                GlobalVariables.pendingReceivers.add(GlobalVariables.receiverList.get(i));
            }
        }
        catChannels.setVisibility(View.VISIBLE);
        adChannels = new ChannelAdapter2(GlobalVariables.pendingReceivers, LiveTV.this);
        catChannels.setAdapter(adChannels);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding keeps the drawer toggle's icon in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Fetches the category list into categories, then makes the first category current and starts
     * a channel fetch for it. The Context argument is ignored; the task works through the outer
     * activity.
     */
    public class CategoriesTask extends AsyncTask<String, Object, Object> {

        public ProgressDialog pDialog;

        public CategoriesTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // do stuff before posting data
            pDialog = ProgressDialog.show(LiveTV.this, "", "Retrieving Categories...", true);
            // A new list on each run, so a repeated fetch does not stack old entries.
            categories = new ArrayList<>();
        }

        @Override
        public Object doInBackground(String... strings) {
            return fetchCategories();
        }

        @Override
        public void onPostExecute(Object result) {
            // Forwards to the String overload; the cast holds because fetchCategories returns only
            // "success" or "fail".
            onPostExecute((String) result);
        }

        public String fetchCategories() {
            // Base API address from resources with the category query appended.
            String login_url = getString(R.string.LoginAPI) + "&channelCategory";
            String line;
            String response = "";
            InputStream ins;

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(login_url);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoInput(true);

                ins = httpURLConnection.getInputStream();

                // Decodes the body as ISO-8859-1, which maps each byte to one character.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ins, "iso-8859-1"));

                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops the line breaks, so lines are joined with nothing between
                    // them.
                    response += line;
                }

                bufferedReader.close();
                ins.close();
                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                // Any failure returns "fail"; onPostExecute then only dismisses the dialog and
                // leaves the list without an adapter.
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // also on a failure, so the connection and its streams never stay open
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            try {
                // Any &quot; entities are turned back into plain quotes before parsing as JSON.
                response = response.replace("&quot;", "\"");
                // Expects a top-level array of objects, each with category_name and category_id; a
                // missing key throws and the whole result becomes "fail".
                JSONArray jsonarray = new JSONArray(response);

                for (int i = 0; i < jsonarray.length(); i++) {
                    CountryItem item = new CountryItem();
                    JSONObject jsonObject = jsonarray.getJSONObject(i);

                    String cat_name = jsonObject.getString("category_name");
                    String cat_id = jsonObject.getString("category_id");

                    item.setName(cat_name);
                    item.setId(cat_id);
                    item.setLock(0);

                    // contains goes through CountryItem.equals, so duplicates are skipped only as
                    // far as that method tells items apart.
                    if (!categories.contains(item)) {
                        categories.add(item);
                    }
                }

                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        /**
         * Runs on the main thread; only a "success" result shows the categories and starts a
         * channel fetch.
         */
        public void onPostExecute(String result) {
            pDialog.dismiss();

            // "success" has no regex metacharacters, so matches here is an exact string
            // comparison.
            if (result.matches("success")) {
                catAdapter = new LiveCategoryAdapter(categories, LiveTV.this);
                channelList.setAdapter(catAdapter);

                // The first category becomes the current one, the same as if it had been tapped. An
                // empty list leaves catId empty.
                catId = categories.isEmpty() ? "" : categories.get(0).getId();
                GlobalVariables.categoryId = catId;

                // A non-empty receiverList means the full channel set was fetched before, so only
                // the current category is rebuilt; otherwise AllChannelsTask fills the cache. Both
                // tasks hit the same channels endpoint.
                if (GlobalVariables.receiverList.size() > 0) {
                    new CategoryChannelsTask(LiveTV.this).execute();
                } else {
                    new AllChannelsTask(LiveTV.this).execute();
                }
            }
        }
    }

    /**
     * Downloads every channel, caching all of them in receiverList and those of catId in
     * pendingReceivers for the grid.
     */
    public class AllChannelsTask extends AsyncTask<String, Object, Object> {

        public ProgressDialog pDialog;

        public AllChannelsTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // do stuff before posting data
            pDialog = ProgressDialog.show(LiveTV.this, "", "Retrieving Channels...", true);
            // Both lists are replaced before the fetch, so a rerun starts from empty, and a failed
            // one leaves them empty.
            GlobalVariables.pendingReceivers = new ArrayList<>();
            GlobalVariables.receiverList = new ArrayList<>();
        }

        @Override
        public Object doInBackground(String... strings) {
            return fetchAllChannels();
        }

        /**
         * Has the same signature as AsyncTask's method, so it overrides it without the annotation
         * and forwards to the String overload.
         */
        public void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

        public String fetchAllChannels() {
            String login_url = getString(R.string.LoginAPI) + "&channels";

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            InputStream ins;

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(login_url);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);

                ins = httpURLConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ins, "iso-8859-1"));

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                bufferedReader.close();
                ins.close();
                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // also on a failure, so the connection and its streams never stay open
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            try {
                JSONArray jsonarray = new JSONArray(stringBuilder.toString().replace("&quot;", "\""));

                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonObject = jsonarray.getJSONObject(i);
                    ChannelItem item = new ChannelItem();

                    // Example: with catId "5", an entry whose category is "5" goes into both lists
                    // and one with "7" only into receiverList; the comparison is exact, so "05"
                    // would not match.
                    String cat_id = jsonObject.getString("category");
                    // Channels whose category equals catId are also added to the visible list.
                    // All channels are cached either way.
                    if (cat_id.equals(catId)) {

                        String channel_name = jsonObject.getString("name");
                        String id = jsonObject.getString("channel_id");
                        String icon = jsonObject.getString("image");

                        item.setId(id);
                        // Names are stored upper-cased; searchChannels lower-cases both sides so
                        // queries in any case still match.
                        item.setName(channel_name.toUpperCase());
                        item.setPhoto(icon);
                        item.setCategory(cat_id);

                        GlobalVariables.pendingReceivers.add(item);
                        GlobalVariables.receiverList.add(item);
                    } else {
                        String channel_name = jsonObject.getString("name");
                        String id = jsonObject.getString("channel_id");
                        String icon = jsonObject.getString("image");

                        item.setId(id);
                        item.setName(channel_name.toUpperCase());
                        item.setPhoto(icon);
                        item.setCategory(cat_id);

                        GlobalVariables.receiverList.add(item);
                    }
                }

                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        /**
         * Shows the pending channels and moves focus to the grid.
         */
        public void onPostExecute(String result) {
            pDialog.dismiss();

            if (result.matches("success")) {
                catChannels.setVisibility(View.VISIBLE);
                adChannels = new ChannelAdapter2(GlobalVariables.pendingReceivers, LiveTV.this);
                catChannels.setAdapter(adChannels);
                catChannels.requestFocus();
            }
        }
    }

    /**
     * Fetches the full channel list again and keeps only the entries of catId in pendingReceivers;
     * receiverList is not touched, so search still works from the cache built by AllChannelsTask.
     */
    public class CategoryChannelsTask extends AsyncTask<String, Object, Object> {

        public ProgressDialog pDialog;

        public CategoryChannelsTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // do stuff before posting data
            pDialog = ProgressDialog.show(LiveTV.this, "", "Retrieving Channels...", true);
            // Cleared before the fetch, so after a failure pendingReceivers stays empty and a grid
            // tap in openChannel finds no match.
            GlobalVariables.pendingReceivers = new ArrayList<>();
        }

        @Override
        public Object doInBackground(String... strings) {
            return fetchCategoryChannels();
        }

        public void onPostExecute(Object result) {
            onPostExecute((String) result);
        }

        public String fetchCategoryChannels() {
            String login_url = getString(R.string.LoginAPI) + "&channels";

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            InputStream ins;

            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(login_url);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);

                ins = httpURLConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(ins, "iso-8859-1"));

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                bufferedReader.close();
                ins.close();
                httpURLConnection.disconnect();
            } catch (MalformedURLException e) {
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // also on a failure, so the connection and its streams never stay open
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            try {
                JSONArray jsonarray = new JSONArray(stringBuilder.toString().replace("&quot;", "\""));

                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonObject = jsonarray.getJSONObject(i);
                    ChannelItem item = new ChannelItem();

                    String cat_id = jsonObject.getString("category");
                    // catId is read on the background thread; it was set on the main thread before
                    // execute was called.
                    if (cat_id.equals(catId)) {
                        String channel_name = jsonObject.getString("name");
                        String id = jsonObject.getString("channel_id");
                        String icon = jsonObject.getString("image");

                        item.setId(id);
                        item.setName(channel_name.toUpperCase());
                        item.setPhoto(icon);
                        item.setCategory(cat_id);

                        GlobalVariables.pendingReceivers.add(item);
                    }
                }

                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        /**
         * Closes the drawer first, then shows the new category's channels.
         */
        public void onPostExecute(String result) {
            pDialog.dismiss();

            if (result.matches("success")) {
                resetDrawerAndButton();
                catChannels.setVisibility(View.VISIBLE);

                adChannels = new ChannelAdapter2(GlobalVariables.pendingReceivers, LiveTV.this);
                catChannels.setAdapter(adChannels);
            }
        }
    }
}
