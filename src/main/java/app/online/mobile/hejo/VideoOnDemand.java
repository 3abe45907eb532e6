/*
 * Shows movie categories in a list and one page of movies in a grid, fetching both from an HTTP
 * API whose base URL comes from the LoginAPI string resource. Setup wires the views and listeners,
 * then runs CategoryListTask, which on success selects the first category and starts MovieListTask
 * for page 1. MovieListTask and SearchMoviesTask both refill the shared GlobalVariables.films list
 * and bind a new MovieAdapter over it to the grid. The current page lives only as text in
 * pageNumberView, and the current category lives in GlobalVariables.categoryId, which the movie
 * request reads. Tapping a movie stores its id in GlobalVariables.filmId and opens VODDetail, and
 * a navigation drawer leads to the other screens.
 */
package app.online.mobile.hejo;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.CategoryAdapter;
import app.adapters.MovieAdapter;
import app.model.CountryItem;
import app.model.MovieItem;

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

/**
 * The background tasks are inner classes, so they read and write these fields and the adapters
 * directly, and their onPostExecute methods run on the UI thread.
 */
public class VideoOnDemand extends AppCompatActivity {

  private Toolbar toolbar;
  private DrawerLayout drawerLayout;
  private NavigationView navigationView;
  private ActionBarDrawerToggle drawerToggle;
  private ImageView menuButton;
  /**
   * Replaced by a fresh list each time CategoryListTask starts, and the CategoryAdapter is built
   * over that list.
   */
  private List<CountryItem> categories = new ArrayList<>();
  /**
   * Set from the adapter item's toString() on taps, but from getId() of the first category after
   * the initial load.
   */
  private String selectedCategory = "";

  private CategoryAdapter categoryAdapter;
  private ListView listView;
  private MovieAdapter movieAdapter;
  private GridView gridView;
  private ImageButton previousButton;
  private ImageButton nextButton;
  private TextView pageNumberView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vod);
    GlobalVariables.isOnline = true;
    initViews();
  }

  @Override
  public void onResume() {
    super.onResume();
    GlobalVariables.isOfflineList = false;
    // Back from the offline list, whose list replaced the one this screen shows.
    if (movieAdapter != null) GlobalVariables.films = movieAdapter.items;
  }

  /**
   * Must run after setContentView, because every view lookup depends on that layout, and it must
   * run before onPostCreate, which uses drawerToggle.
   */
  public final void initViews() {
    GlobalVariables.isOfflineList = false;
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("FILMY");
    setSupportActionBar(toolbar);
    ProgressBar pgBar = findViewById(R.id.progressbar);
    ProgressBar mProgressBar=new ProgressBar(this,null,android.R.attr.progressBarStyle);
    mProgressBar.getIndeterminateDrawable().setColorFilter(0xDE06407B, PorterDuff.Mode.MULTIPLY);
    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
    gridView = (GridView) findViewById(R.id.grid_view);
    listView = (ListView) findViewById(R.id.listView);
    menuButton = (ImageView) findViewById(R.id.menu_btn);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    //calculate number of columns in gridview
    float scalefactor = getResources().getDisplayMetrics().density * 100;
    Display display = getWindowManager().getDefaultDisplay();
    int columncount = (int) (display.getWidth() / scalefactor);
    // The grid shows three columns whatever the screen width.
    gridView.setNumColumns(3);
    gridView.setVerticalScrollBarEnabled(false);
    gridView.setHorizontalScrollBarEnabled(false);

    navigationView = (NavigationView) findViewById(R.id.nvView);
    // Index 2 of the drawer menu is marked as the current screen, which depends on the menu's item
    // order.
    navigationView.getMenu().getItem(2).setChecked(true);
    setupNavigationListener(navigationView);
    // Kept in a field because onPostCreate and onConfigurationChanged forward to it.
    drawerToggle = createDrawerToggle();
    drawerLayout.addDrawerListener(drawerToggle);

    previousButton = (ImageButton) findViewById(R.id.pagePrevious);
    nextButton = (ImageButton) findViewById(R.id.pageNext);
    pageNumberView = (TextView) findViewById(R.id.pageNumber);

    menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the END drawer, while the toolbar home item opens the START drawer.
        drawerLayout.openDrawer(GravityCompat.END);
        menuButton.setImageResource(R.drawable.ic_menubtn);
      }
    });

    setupListeners();
  }

  public final void setupListeners() {
    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The item's toString() becomes the category sent in the POST body, and the page restarts
        // at 1.
        selectedCategory = categoryAdapter.getItem(position).toString();
        GlobalVariables.categoryId = selectedCategory;
        pageNumberView.setText("1"); //set page number view to 1
        new MovieListTask(VideoOnDemand.this).execute("1");
      }
    });

    gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Only the grid position is passed on; openMovieDetail resolves it to a movie id through
        // the adapter.
        openMovieDetail(position);
      }
    });

    //page turn buttons
    previousButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The page is read back from the label's text, e.g. "3" becomes "2" and page 2 is
        // requested; at "1" nothing happens.
        String currentPage = pageNumberView.getText().toString();
        int currentPageInt = Integer.parseInt(currentPage);
    if(currentPageInt > 1){
      int nextpage = currentPageInt - 1;
      String nextpageText = String.valueOf(nextpage);
      pageNumberView.setText(nextpageText);
      new MovieListTask(VideoOnDemand.this).execute(nextpageText);
    }
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //check length of movies array, if it is less than 30, that means we have reached the end
        if(GlobalVariables.films.size() == 30){
          String currentPage = pageNumberView.getText().toString();
          int currentPageInt = Integer.parseInt(currentPage);
          currentPageInt += 1;
          String currentPageStr = String.valueOf(currentPageInt);
          pageNumberView.setText(currentPageStr);
          new MovieListTask(VideoOnDemand.this).execute(currentPageStr);
        }
      }
    });
    //do this last after setting up all listeners
    new CategoryListTask(this).execute();
  }

  public void closeEndDrawer(){
    drawerLayout.closeDrawer(GravityCompat.END);
  }

  public final ActionBarDrawerToggle createDrawerToggle() {
    return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
  }

  public final void setupNavigationListener(NavigationView navigationView) {
    navigationView.setNavigationItemSelectedListener(
      new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
          onDrawerItemSelected(menuItem);
          return true;
        }
      });
  }

  /**
   * Each case launches its screen; afterwards the item is checked, the title is set and the
   * drawers close, for every item, logout included.
   */
  public void onDrawerItemSelected(MenuItem item) {
    switch (item.getItemId()){
      case R.id.nav_first_fragment:
        Intent intent = new Intent(VideoOnDemand.this, LiveTV.class);
        startActivity(intent);
        break;
      case R.id.nav_second_fragment:
        intent = new Intent(VideoOnDemand.this, SerialTV.class);
        startActivity(intent);
        break;
      case R.id.nav_settings:
        intent = new Intent(VideoOnDemand.this, Settings.class);
        startActivity(intent);
        break;
      case R.id.nav_sixth_fragment:
        GlobalVariables.loggedOut = true;
        // loggedOut is set first, then this task's activities are finished before Login starts, so
        // Back cannot return here.
        finishAffinity();
        intent = new Intent(VideoOnDemand.this, Login.class);
        startActivity(intent);
        break;
      case R.id.offline:
        // As the last case it needs no break.
        intent = new Intent(VideoOnDemand.this, OfflineMenu.class);
        startActivity(intent);
    }
    item.setChecked(true);
    setTitle(item.getTitle());
    drawerLayout.closeDrawers();
  }

  /**
   * Fetches the category list for the left list view.
   */
  public class CategoryListTask extends AsyncTask<String, Void, String> {
    private ProgressDialog progressDialog;

    /**
     * The argument is ignored; the task uses the enclosing activity for its dialog and resources.
     */
    public CategoryListTask(Context applicationContext) {

    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Shown before the background work starts and dismissed in onPostExecute on both outcomes.
      progressDialog = ProgressDialog.show(VideoOnDemand.this, "", "Retrieving Categories...", true);
      // A new list, so repeated loads do not pile up categories from earlier runs.
      categories = new ArrayList<CountryItem>();
    }

    @Override
    public String doInBackground(String... strings) {
      return loadCategories();
    }

    public String loadCategories() {
      // A plain GET, the default method, with "&movieCategory" appended to the base URL.
      String login_url = getString(R.string.LoginAPI) + "&movieCategory";
      HttpURLConnection con = null;
      try {
        URL url = new URL(login_url);
        con = (HttpURLConnection) url.openConnection();
        con.setDoInput(true);
        InputStream IS = con.getInputStream();
        // The body is decoded as ISO-8859-1 and its lines are joined with no separator.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
        String line = "";
        String result = "";
        //much like c# stream reader to readline()
        while ((line = bufferedReader.readLine()) != null) {
          result += line;
        }
        bufferedReader.close();
        IS.close();
        con.disconnect();
        //disconnect from the server here

    try {
      //Make sure to use try catch, JSONException e
        String response = result.replace("&quot;", "\"");
        // Quotes arrive escaped as &quot; and must be restored before the text parses as a JSON
        // array.
        JSONArray jsonarray = new JSONArray(response);
      for (int i = 0; i < jsonarray.length(); i++) {
        CountryItem obj = new CountryItem();
        JSONObject jsonobject = jsonarray.getJSONObject(i);
        String cat_name = jsonobject.getString("name");
        String cat_id = jsonobject.getString("category_id");

        obj.setName(cat_name);
        obj.setId(cat_id);
        obj.setLock(0);

        // Skips an item the list already contains, as CountryItem's equals decides.
        if (!categories.contains(obj))
          categories.add(obj);
      }
      // Any JSON error, such as a missing "name" or "category_id", turns the whole load into
      // "fail".
      return "success";
    }catch (JSONException e) {
      return "fail";
    }catch (Exception ex){
      return "fail";
    }

      } catch (MalformedURLException e1) {
        return "fail";
      } catch (IOException e1) {
        return "fail";
      } finally {
        if (con != null) con.disconnect();
      }
    }

    @Override
    public void onPostExecute(String result) {
      progressDialog.dismiss();
      // matches() compares the whole string as a pattern, and for a literal word like this it acts
      // as equality. On "fail" only the dialog is dismissed and the list keeps its old adapter.
      if (result.matches("success")) {
        categoryAdapter = new CategoryAdapter(categories, VideoOnDemand.this);
        listView.setAdapter(categoryAdapter);
        // The first category, if there is one, is selected and its page 1 is loaded right away.
        if (categories.isEmpty()) return;
        selectedCategory = categories.get(0).getId();
        GlobalVariables.categoryId = selectedCategory;
        pageNumberView.setText("1");
        new MovieListTask(VideoOnDemand.this).execute("1");
      }
    }
  }


  //get all the list of movie titles from a certain category
  public class MovieListTask extends AsyncTask<String, Void, String> {
    private ProgressDialog progressDialog;
    /**
     * Keeps the requested page so onPostExecute can step the label back after a failure.
     */
    private String page = "1";

    public MovieListTask(Context applicationContext) {
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(VideoOnDemand.this, "", "Retrieving Films...", true);
      // Replaced before the request. A failed load therefore leaves it empty while the grid keeps
      // its previous adapter, so Next does nothing until a load succeeds or onResume restores the
      // list.
      GlobalVariables.films = new ArrayList<>();

    }

    @Override
    public String doInBackground(String... strings) {
      // Callers always pass exactly one page string.
      page = strings[0];
      return getMovies(page);
    }

    public String getMovies(String page) {
      String login_url = getString(R.string.LoginAPI) + "&movies&page=" + page;
      HttpURLConnection con = null;
      try {
        URL url = new URL(login_url);
        con = (HttpURLConnection) url.openConnection();
        // POST, so the category can travel in the body (see the comment below).
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);
        OutputStream OS = con.getOutputStream();
        //for writing data to connection
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
        // The category goes in the URL-encoded POST body while the page goes in the query string.
        // categoryId must be non-null here, since encoding runs outside the catch for JSON errors.
        String post_data = URLEncoder.encode("category", "UTF-8") + "=" + URLEncoder.encode(GlobalVariables.categoryId, "UTF-8");
        bufferedWriter.write(post_data);
        bufferedWriter.flush();
        bufferedWriter.close();
        OS.close();
        InputStream IS = con.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
        String line = "";
        String result = "";
        //much like c# stream reader to readline()
        while ((line = bufferedReader.readLine()) != null) {
          result += line;
        }
        bufferedReader.close();
        IS.close();
        con.disconnect();
        //disconnect from the server here

        try {
          //Make sure to use try catch, JSONException e
          String response = result.replace("&quot;", "\"");
          JSONArray jsonarray = new JSONArray(response);
          for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject jsonobject = jsonarray.getJSONObject(i);
            MovieItem obj = new MovieItem();
           //get category details
            JSONArray innerArray = jsonobject.getJSONArray("category");
            String movie_title = jsonobject.getString("title");
            String movie_desc = jsonobject.getString("description");
            String movie_year = jsonobject.getString("year");
            String movie_version = jsonobject.getString("version");
            String movie_id = jsonobject.getString("movie_id");
            String movie_img = jsonobject.getString("image");

            obj.setId(movie_id);
            obj.setTitle(movie_title);
            obj.setDescription(movie_desc);
            // Only the year is upper-cased here; title and description keep their case.
            obj.setYear(movie_year.toUpperCase());
            obj.setPhoto(movie_img);
            obj.setVersion(movie_version);
            obj.setCategory(innerArray);
            // Movies are appended in the order the response lists them.
            GlobalVariables.films.add(obj);
          }
          return "success";
        }catch (JSONException e) {
          return "fail";
        }catch (Exception e) {
          return "fail";
        }

      } catch (MalformedURLException e1) {
        return "fail";
      } catch (IOException e1) {
        return "fail";
      } finally {
        if (con != null) con.disconnect();
      }
    }

    @Override
    public void onPostExecute(String result) {
      progressDialog.dismiss();

      if (result.matches("success")) {
        // The end drawer is closed on both outcomes so the grid is visible.
        closeEndDrawer();
        gridView.setVisibility(View.VISIBLE);
        //attach populated movie list to grid view

        movieAdapter = new MovieAdapter(GlobalVariables.films, VideoOnDemand.this);
        gridView.setAdapter(movieAdapter);
      } else {//this could be that there was no more next page
        closeEndDrawer();
        //only update page number
        int pagenum = Integer.parseInt(page);
        page = String.valueOf(pagenum - 1);
        pageNumberView.setText(page);
      }
    }
  }

  /**
   * Returns early when the tapped category is already current, so a repeated tap does not reload
   * page 1.
   */
  public void selectCategory(int pos) {
    selectedCategory = categoryAdapter.getItem(pos).toString();
    if (selectedCategory.matches(GlobalVariables.categoryId)) return;
    GlobalVariables.categoryId = selectedCategory;
    pageNumberView.setText("1"); //set page number to 1 when selecting a new item from list
    new MovieListTask(this).execute("1");
  }

  /**
   * The id comes from the adapter item's toString() at pos. The loop finds the first film in the
   * shared list whose id equals it, ignoring case, then stores it and opens VODDetail once; with
   * no match nothing opens.
   */
  public void openMovieDetail(int pos) {
      for(int i=0;i<GlobalVariables.films.size();i++) {
          String ID = movieAdapter.getItem(pos).toString();
          if (ID.equalsIgnoreCase(GlobalVariables.films.get(i).getId())) {
              GlobalVariables.filmId = ID;
              Intent intent = new Intent(this, VODDetail.class);
              startActivity(intent);
              break;
          }
      }
  }
  //search movies
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
    getMenuInflater().inflate(R.menu.options_menu, menu);

    try {
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      // If the search item or its action view is absent or of another type, the catch blocks below
      // swallow the error and the menu still shows, without search.
      SearchView searchView = (SearchView) menu.findItem(R.id.search_menu).getActionView();
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
          // Each submitted query starts its own SearchMoviesTask; returning false leaves the
          // SearchView's default submit handling in place.
          new SearchMoviesTask(VideoOnDemand.this).execute(s);
          return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
          return false;
        }
      });
    }catch (NullPointerException e){}
    catch (ClassCastException e){}

    return super.onCreateOptionsMenu(menu);
  }

  //retrieve search results
  public class SearchMoviesTask extends AsyncTask<String, Void, String> {
    /**
     * Kept for the Toast shown when a search yields nothing.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private String query = "";

    public SearchMoviesTask(Context applicationContext) {
      context = applicationContext;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      progressDialog = ProgressDialog.show(VideoOnDemand.this, "", "Wyszukiwanie film\u00f3w..", true);
      // Shares the same list as MovieListTask, so search results replace the category page.
      GlobalVariables.films = new ArrayList<>();
    }

    @Override
    public String doInBackground(String... strings) {
      query = strings[0];
      return getSearchResults();
    }

    public String getSearchResults() {
      // The query goes in the POST body under "search"; the URL carries only "&vodSearch".
      String login_url = getString(R.string.LoginAPI) + "&vodSearch";
      String result = "";
      HttpURLConnection con = null;
      try {
        URL url = new URL(login_url);
        con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);
        OutputStream OS = con.getOutputStream();
        //for writing data to connection
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
        String post_data = URLEncoder.encode("search", "UTF-8") + "=" + URLEncoder.encode(query, "UTF-8");
        bufferedWriter.write(post_data);
        bufferedWriter.flush();
        bufferedWriter.close();
        OS.close();
        InputStream IS = con.getInputStream();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
        String line = "";
        //much like c# stream reader to readline()
        while ((line = bufferedReader.readLine()) != null) {
          result += line;
        }
        bufferedReader.close();
        IS.close();
        con.disconnect();
        //disconnect from the server here
      } catch (MalformedURLException e) {
        return "fail";
      } catch (IOException e) {
        return "fail";
      } finally {
        // Network errors return "fail" before parsing; parsing runs only after the finally block.
        if (con != null) con.disconnect();
      }

      //start populating search list
      try {
        String response = result.replace("&quot;", "\"");
        JSONArray jsonarray = new JSONArray(response);
        for (int i = 0; i < jsonarray.length(); i++) {
          JSONObject jsonobject = jsonarray.getJSONObject(i);
          // Read before the type check, so an entry without "categories" fails the whole search
          // even when it is not a movie.
          JSONArray innerArray = jsonobject.getJSONArray("categories");
          MovieItem obj = new MovieItem();

          String media_type = jsonobject.getString("type");

          //only movies are listed
          if (media_type == null || !media_type.equalsIgnoreCase("movie")) continue;
          String movie_title = jsonobject.getString("title");
          String movie_desc = jsonobject.getString("description");
          String movie_year = jsonobject.getString("year");
          String movie_id = jsonobject.getString("movie_id");
          String movie_img = jsonobject.getString("image");

          obj.setId(movie_id);
          // Unlike category pages, search results get upper-cased titles and descriptions and no
          // version.
          obj.setTitle(movie_title.toUpperCase());
          obj.setDescription(movie_desc.toUpperCase());
          obj.setYear(movie_year.toUpperCase());
          obj.setPhoto(movie_img);
          obj.setCategory(innerArray);
          GlobalVariables.films.add(obj);
        }


        return "success";
      }catch (JSONException e) {
        return "fail";
      }catch (Exception ex){
        return "fail";
      }
    }

    @Override
    public void onPostExecute(String result) {
      progressDialog.dismiss();
      if (result.matches("success")) {
        // Search results have no paging of their own. If exactly 30 come back, Next requests page
        // 2 of the current category, not of the search.
        pageNumberView.setText("1");
        gridView.setVisibility(View.VISIBLE);
        movieAdapter = new MovieAdapter(GlobalVariables.films, VideoOnDemand.this);
        gridView.setAdapter(movieAdapter);
      } else {
        // The grid is still rebound, showing any movies added before the error, or none, and a
        // toast reports that nothing was found.
        gridView.setVisibility(View.VISIBLE);
        movieAdapter = new MovieAdapter(GlobalVariables.films, VideoOnDemand.this);
        gridView.setAdapter(movieAdapter);
        Toast.makeText(context, "Nie znaleziono wyniku", Toast.LENGTH_SHORT).show();
        pageNumberView.setText("1");
      }
}
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The home item opens the START drawer.
    if (item.getItemId() == android.R.id.home) {
      drawerLayout.openDrawer(GravityCompat.START);
      return true;
    }

    return super.onOptionsItemSelected(item);

  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs after state restore so the toggle's icon matches whether the drawer is open.
    drawerToggle.syncState();

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Forwarded so the toggle adjusts to the new configuration.
    drawerToggle.onConfigurationChanged(newConfig);
  }

}
