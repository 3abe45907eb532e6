/*
 * Shows a paged grid of TV series loaded from a remote API, with a navigation drawer to other
 * screens and a search box in the toolbar. The first load and the paging buttons run
 * LoadSeriesTask, which sends a GET for one page. Submitting a search runs SearchSeriesTask, which
 * POSTs the query. Both tasks replace the shared GlobalVariables.itemList on the UI thread, fill
 * it in the background with SerialItem objects parsed from a JSON array, and then give it to a new
 * MovieAdapter2 for the grid. The current page exists only as the text of pageNumber, which the
 * buttons read and rewrite.
 */
package app.online.mobile.hejo;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.MovieAdapter2;
import app.model.SerialItem;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerialTV extends AppCompatActivity {

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle drawerToggle;
    public GridView seriesGrid;
    /**
     * Replaced by every successful page load and by every finished search; openSeries reads from
     * it, so it is null until the first task completes.
     */
    public MovieAdapter2 adapter;
    private List<SerialItem> list = new ArrayList<SerialItem>();
    public ImageButton previousButton;
    public ImageButton nextButton;
    /**
     * Holds the current page as digits only; both paging buttons run Integer.parseInt on this
     * text, so any other content would throw.
     */
    public TextView pageNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_tv);

        // Sets the shared online flag each time this screen is created, before any view is built.
        GlobalVariables.isOnline = true;
        // Must come after setContentView because every findViewById in initViews needs the
        // inflated layout.
        initViews();
    }

    public final void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("SERIAL");
        setSupportActionBar(toolbar);

        ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        ProgressBar mProgressBar2 = new ProgressBar(this, null,android.R.attr.progressBarStyle);
        mProgressBar2.getIndeterminateDrawable().setColorFilter(0xDE06407B, android.graphics.PorterDuff.Mode.MULTIPLY );

        ProgressBar otherprogress = (ProgressBar) findViewById(R.id.progress);
        seriesGrid = (GridView) findViewById(R.id.grid_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //Example for only adaptable GridView, the result is not used
        float scalefactor = getResources().getDisplayMetrics().density * 100;
        // For example, a density of 2.0 gives a scalefactor of 200, and a width of 1080 px gives
        // number2 = 5.
        int display = getWindowManager().getDefaultDisplay().getWidth();
        int number2 = (int)(display / scalefactor);

        // Fixed at three columns whatever the screen width.
        seriesGrid.setNumColumns(3);
        seriesGrid.setVerticalScrollBarEnabled(false);
        seriesGrid.setHorizontalScrollBarEnabled(false);

        //Setting Navigation View Item Selected Listener to handle the item click of the navigation menu
        navigationView = (NavigationView)findViewById(R.id.nvView);
        // Chosen by index, so this checks the second menu entry; reordering the menu changes which
        // entry is marked as current.
        MenuItem tvitem = navigationView.getMenu().getItem(1);
        tvitem.setChecked(true);
        //Handle Navigation Item
        setNavigationListener(navigationView);
        // Setup drawer view
        drawerToggle = createDrawerToggle();
        // The toggle must exist before onPostCreate and onConfigurationChanged, which both call it
        // without a null check.
        drawerLayout.addDrawerListener(drawerToggle);

        previousButton = (ImageButton) findViewById(R.id.pagePrevious);
        nextButton = (ImageButton) findViewById(R.id.pageNext);
        pageNumber = (TextView) findViewById(R.id.pageNumber);


        // Also starts loading page 1, so the paging buttons and pageNumber must be found before
        // this call.
        setListeners();
    }

    public final void setListeners(){
        seriesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onSeriesClicked();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is read from the displayed text; for example, "3" becomes 2 and "2" is
                // requested.
                int page = Integer.parseInt(pageNumber.getText().toString());
                // Keeps page 1 as the floor: pressing previous while "1" is shown does nothing and
                // loads nothing.
                if(page > 1) {
                    page--;
                    String pagestring = "" + page;

                    // The label changes before the request, so it shows the new page even when
                    // that load fails.
                    pageNumber.setText(pagestring);
                    new LoadSeriesTask(SerialTV.this).execute(pagestring);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int page = Integer.parseInt(pageNumber.getText().toString());
                // There is no upper bound; "4" becomes "5" and is requested whether or not the
                // server has that page.
                page++;
                String pagestring = "" + page;

                pageNumber.setText(pagestring);
                new LoadSeriesTask(SerialTV.this).execute(pagestring);
            }
        });

        // Loads the first page as soon as the listeners are in place.
        new LoadSeriesTask(this).execute("1");
    }

    public void onSeriesClicked(){
        Toast.makeText(SerialTV.this, "Series Clicked", Toast.LENGTH_SHORT).show();
    }

    public final ActionBarDrawerToggle createDrawerToggle(){
        // Passing the toolbar lets the toggle drive its navigation icon; the two strings are the
        // accessibility descriptions for the open and closed states.
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
    }

    //Handling Navigation Listener
    public final void setNavigationListener(NavigationView navigationView){
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem){
                navigateTo(menuItem);
                // Returning true tells NavigationView to show the tapped item as selected.
                return true;
            }
        });
    }

    /**
     * Other cases start their activity on top of this one without finishing it. Whatever the id,
     * including logout and unknown ids, the code after the switch still checks the item, sets the
     * title and closes the drawer.
     */
    public void navigateTo(MenuItem menuItem) {
        // Start the activity that belongs to the clicked nav item
        switch (menuItem.getItemId()) {
            case R.id.nav_first_fragment:
                startActivity(new Intent(SerialTV.this, LiveTV.class));
                break;
            case R.id.nav_third_fragment:
                startActivity(new Intent(SerialTV.this, VideoOnDemand.class));
                break;
            case R.id.offline:
                startActivity(new Intent(SerialTV.this, OfflineMenu.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(SerialTV.this, Settings.class));
                break;
            case R.id.nav_sixth_fragment:
                // The log-out flag is set first. finishAffinity then closes this activity and the
                // ones below it in the task, and Login becomes the only screen.
                GlobalVariables.loggedOut = true;
                finishAffinity();
                startActivity(new Intent(SerialTV.this, Login.class));
                break;
            default:
        }

        // Highlight the selected item
        menuItem.setChecked(true);
        // Set action bar title
        setTitle(menuItem.getTitle());
        // Close the navigation drawer
        drawerLayout.closeDrawers();
    }

    //Functions for open series
    public void openSeries(int pos){
        // Scans itemList in order for the first entry whose series id matches, ignoring case, the
        // string form of the adapter item at pos. On a match it stores that id in
        // GlobalVariables.seriesId and opens SerialDetail; found ends the loop, so at most one
        // activity starts. If nothing matches, nothing happens.
        Boolean found = false;
        int number = 0;

        while(number < GlobalVariables.itemList.size() && !found){
            String ID = adapter.getItem(pos).toString();

            if(ID.equalsIgnoreCase(GlobalVariables.itemList.get(number).getSeriesId())){
                found = true;
                GlobalVariables.seriesId = ID;
                startActivity(new Intent(SerialTV.this, SerialDetail.class));
            }
            number++;
        }
    }


    //Loading one page of series
    public class LoadSeriesTask extends AsyncTask<String, Void, String> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, on both success and failure.
         */
        public ProgressDialog progressDialog;

        /**
         * The context argument is not kept; the task uses the enclosing SerialTV.this for the
         * dialog, strings and adapter.
         */
        public LoadSeriesTask(Context context) {
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SerialTV.this,"", "Retrieving Serials...", true);

            // A fresh list is assigned on the UI thread before doInBackground starts, so each page
            // replaces the previous results instead of adding to them.
            GlobalVariables.itemList = new ArrayList<SerialItem>();
        }

        @Override
        public String doInBackground(String... arg0) {
            String pageNumber = arg0[0];
            // Page "2", for example, gives the LoginAPI string followed by "&series&page=2"; the
            // page is always digits, so it is not encoded.
            String login_url = getString(R.string.LoginAPI)+"&series&page=" + pageNumber;
            String response = "";
            HttpURLConnection con = null;

            try{
                //Defining the URL
                URL url = new URL(login_url);
                //Making the connection
                con = (HttpURLConnection) url.openConnection();
                //Setting the method
                con.setRequestMethod("GET");
                con.setDoInput(true);

                //Getting input and save in the format
                InputStream IS = con.getInputStream();
                // Decodes as ISO-8859-1, which maps every byte to one character.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String line = "";

                //Adding response into string
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line endings, so the lines are joined with no separators;
                    // this is harmless for JSON.
                    response += line;
                }
                bufferedReader.close();
                IS.close();
            }
            catch (MalformedURLException e) {
                // On "fail" onPostExecute keeps the old adapter, even though itemList has already
                // been replaced by an empty list.
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                // Runs on success and on both failure returns, so the connection is released in
                // every case.
                if (con != null)
                    con.disconnect();
            }

            try{
                //Converts HTML quote entities inside response back into " characters
                response = response.replace("&quot;", "\"");
                //To convert the response string into a JSONArray
                JSONArray jsonarray = new JSONArray(response);

                //Go through every item of the response
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);

                    SerialItem obj = new SerialItem();
                    // getString throws when a key is missing, so one incomplete object fails the
                    // whole page, and the items added before it stay in itemList.
                    String title = jsonobject.getString("title");
                    String description = jsonobject.getString("description");
                    String season = jsonobject.getString("seasons");
                    String series_id = jsonobject.getString("series_id");
                    String photo = jsonobject.getString("image");

                    obj.setSeriesId(series_id);
                    obj.setTitle(title);
                    obj.setDescription(description);
                    obj.setSeason(season);
                    obj.setPhoto(photo);

                    GlobalVariables.itemList.add(obj);
                }
                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        public void onPostExecute(String result) {
            progressDialog.dismiss();
            // matches takes a regex, but "success" has no special characters, so it acts as an
            // exact comparison.
            if (result.matches("success")) {
                seriesGrid.setVisibility(View.VISIBLE);

                adapter = new MovieAdapter2(GlobalVariables.itemList, SerialTV.this);
                seriesGrid.setAdapter(adapter);
            }
        }
    }


    public class SearchSeriesTask extends AsyncTask<String, Void, String> {
        public ProgressDialog progressDialog;
        /**
         * Keeps the last submitted query; it is set in doInBackground.
         */
        public String query = "";

        public SearchSeriesTask(Context context) {
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SerialTV.this, "", "Wyszukiwanie Serial..", true);
            //Clear the list before search is completed
            GlobalVariables.itemList = new ArrayList<SerialItem>();
        }

        @Override
        public String doInBackground(String... arg0) {
            query = arg0[0];
            String response = "";
            // Same base URL as paging, with "&vodSearch" appended; the query goes in the request
            // body, not in the URL.
            String login_url = getString(R.string.LoginAPI)+"&vodSearch";
            HttpURLConnection con = null;

            try{
                URL url = new URL(login_url);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream OS = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                // A form-encoded body: the query "big bang" is sent as search=big+bang.
                String data = URLEncoder.encode("search", "UTF-8") + "=" + URLEncoder.encode(query, "UTF-8");
                bufferedWriter.write(data);

                // The writer is flushed and closed before getInputStream, so the whole body is
                // sent before the response is read.
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                InputStream IS = con.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }

                bufferedReader.close();
                IS.close();
            }
            catch (MalformedURLException e) {
                return "fail";
            } catch (IOException e) {
                return "fail";
            } finally {
                if (con != null)
                    con.disconnect();
            }

            try{
                //Fixing Issues with the JSON formatting of "" and \" characters
                response = response.replace("&quot;", "\"");
                JSONArray jsonarray = new JSONArray(response);

                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);

                    String type = jsonobject.getString("type");
                    // Only entries whose type is "series", in any case, are kept; other result
                    // types are skipped.
                    if (type != null && type.equalsIgnoreCase("series")) {
                        SerialItem obj = new SerialItem();
                        String title = jsonobject.getString("title");
                        String description = jsonobject.getString("description");
                        String season = jsonobject.getString("seasons");
                        String series_id = jsonobject.getString("series_id");
                        String photo = jsonobject.getString("image");


                        obj.setSeriesId(series_id);
                        obj.setTitle(title);
                        obj.setDescription(description);
                        obj.setSeason(season);
                        obj.setPhoto(photo);

                        GlobalVariables.itemList.add(obj);
                    }
                }
                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        public void onPostExecute(String result) {
            progressDialog.dismiss();
            // Both branches build the same adapter, so a failed search still shows any items
            // parsed before the error, or an empty grid.
            if (result.matches("success")) {
                seriesGrid.setVisibility(View.VISIBLE);
                adapter = new MovieAdapter2(GlobalVariables.itemList, SerialTV.this);
                seriesGrid.setAdapter(adapter);

            } else {
                //If unsuccessful still show the GridView with whatever was found
                seriesGrid.setVisibility(View.VISIBLE);
                adapter = new MovieAdapter2(GlobalVariables.itemList, SerialTV.this);
                seriesGrid.setAdapter(adapter);

            }
        }
    }

    //SEARCH BOX
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // A null or wrongly typed search view is caught and ignored; the menu is still shown, but
        // submitting does nothing.
        try {
            // Associate searchable configuration with the SearchView
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search_menu).getActionView();
            TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    new SearchSeriesTask(SerialTV.this).execute(query);
                    // Returning false also lets SearchView do its default action, which with
                    // searchable info set is to send the search intent.
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String newText) {
                    // No live filtering: only submitted queries start a search.
                    return false;
                }
            });
        } catch (NullPointerException e) {

        } catch (ClassCastException e) {

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button opens the drawer from the start edge directly, without going through
        // drawerToggle.
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START); // OPEN DRAWER
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore, so the toggle icon matches whether the drawer is open or
        // closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so its icon and state stay correct after the
        // change.
        drawerToggle.onConfigurationChanged(newConfig);
    }


}
