/*
 * Wraps one SQLite database of text tables for weather, saved locations, banners, home buttons,
 * drawer buttons, news stories and six story media tables. Each table's column names come from a
 * static array: createTable turns that array into the CREATE statement, insert pairs the caller's
 * values with it by position, and each reader maps a cursor row back onto a model object, reading
 * null as "". open must run before any other call, because every method goes through the database
 * field it sets. Rows come back in insertion order, and each delete method empties one table.
 */
package com.dallalor.android.source;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

//The app's SQLite store: weather, locations, home screen content and the headline stories.
//Each table is described by one column-name array; the long create methods pair their
//arguments with it in order.
public class DataSource {

    private static final String DATABASE_NAME = "gdm.db";
    /**
     * The helper runs onCreate only when the database file does not exist yet, so a changed column
     * array does not alter the tables of an existing file.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_WX_CURRENTS = "weather_currents";
    /**
     * 32 columns; createWeatherCurrents expects its values in exactly this order.
     */
    static final String[] WX_CURRENTS_COLUMNS = {"zip", "updated", "location", "temperature", "temperature_c", "dewpoint",
            "dewpoint_c", "rh", "wind_dir", "wind_speed", "wind_deg", "wind_gusts", "pressure", "weather", "sky", "icon_code",
            "ceiling", "visibility", "heat_index", "heat_index_c", "wind_chill", "wind_chill_c", "feels_like", "feels_like_c",
            "snow_depth", "six_hour_max", "twenty_four_hour_max", "six_hour_min", "twenty_four_hour_min", "six_hour_precip",
            "twenty_four_hour_precip", "temp_trend"};

    static final String TABLE_WX_DAILY = "weather_daily";
    /**
     * 48 columns, filled in this order by createWeatherDaily.
     */
    static final String[] WX_DAILY_COLUMNS = {"zip", "day_name", "temp_high", "temp_high_c", "temp_low", "temp_low_c",
            "short_phrase", "phrase_day", "phrase_night", "icon_code", "sky_code", "sky_text", "precip_chance", "snow_chance",
            "rh", "wind_speed_mph", "wind_speed_km", "wind_speed_kn", "wind_deg", "wind_dir", "cloud_coverage", "uv_index",
            "uv_description", "uv_warn", "sunrise", "sunset", "moonrise", "moonset", "moon_phase", "moon_phase_text",
            "sky_code_day", "sky_code_night", "precip_chance_day", "precip_chance_night", "icon_code_day", "icon_code_night",
            "sky_text_day", "sky_text_night", "rh_night", "wind_speed_mph_night", "wind_speed_km_night", "wind_speed_kn_night",
            "wind_deg_night", "wind_dir_night", "phrase_day_c", "phrase_night_c", "snow_amount_in", "snow_amount_cm"};

    static final String TABLE_WX_HOURLY = "weather_hourly";
    /**
     * 31 columns, filled in this order by createWeatherHourly.
     */
    static final String[] WX_HOURLY_COLUMNS = {"zip", "valid_date_utc", "valid_date_local", "temp", "temp_c", "sky_code",
            "sky_code_ext", "icon_code", "sky_long", "sky_medium", "sky_short", "precip_chance", "snow_chance", "rh",
            "wind_speed_mph", "wind_speed_km", "wind_speed_kn", "wind_deg", "wind_dir", "heat_index", "heat_index_c",
            "wind_chill", "wind_chill_c", "visibility_mi", "visibility_km", "cloud_coverage", "dewpoint", "dewpoint_c",
            "uv_index", "uv_description", "uv_warn"};

    static final String TABLE_LOCATIONS = "locations";
    static final String[] LOCATIONS_COLUMNS = {"place_id", "name", "zip", "is_gps"};

    static final String TABLE_BANNERS = "banners";
    /**
     * The order matches the parameters of createBanner; changing one without the other shifts
     * values into the wrong columns.
     */
    static final String[] BANNERS_COLUMNS = {"cid", "image2x", "module", "link", "type", "start_date", "end_date",
            "start_time", "end_time", "days"};

    static final String TABLE_HOME_BUTTONS = "home_buttons";
    /**
     * Must keep the parameter order of createHomeButton, which passes image before adzone.
     */
    static final String[] HOME_BUTTONS_COLUMNS = {"title", "action", "data", "extra", "image", "adzone"};

    static final String TABLE_BUTTONS = "buttons";
    /**
     * container records which screen a button belongs to; getSingleButtonFromTitleAndContainer
     * selects on it together with title.
     */
    static final String[] BUTTONS_COLUMNS = {"title", "action", "data", "extra", "adzone", "container"};

    static final String TABLE_NEWS = "news_articles";
    /**
     * 25 columns filled in this order by createNewsArticle; getAllNews reads back only slug,
     * headline, story_url, display_date and small_image_url.
     */
    static final String[] NEWS_COLUMNS = {"slug", "headline", "subheadline", "story_url", "dek", "display_date", "position",
            "authors", "small_image_url", "large_image_url", "large1_url", "section_path", "secondary_image_url",
            "landscape_image_url", "first_paragraph", "photo_credit", "embed_type", "embed_code", "related_stories",
            "hyperlinks", "section_ids", "body_content", "slideshows", "curation_name", "native_ad"};

    //The media and links that belong to a stored story
    static final String[] STORY_MEDIA_TABLES = {"slideshows", "videos", "documents", "related_stories", "links", "feature_images"};
    /**
     * Each of the six media tables gets these same two columns.
     */
    static final String[] STORY_MEDIA_COLUMNS = {"slug", "url"};

    private final SQLiteOpenHelper helper;
    /**
     * Null until open() is called; every other method uses it.
     */
    private SQLiteDatabase database;

    public DataSource(Context context) {
        // The helper creates the file on the first getWritableDatabase call, and that is when
        // onCreate runs.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTable(db, TABLE_WX_CURRENTS, WX_CURRENTS_COLUMNS);
                createTable(db, TABLE_WX_DAILY, WX_DAILY_COLUMNS);
                createTable(db, TABLE_WX_HOURLY, WX_HOURLY_COLUMNS);
                createTable(db, TABLE_LOCATIONS, LOCATIONS_COLUMNS);
                createTable(db, TABLE_BANNERS, BANNERS_COLUMNS);
                createTable(db, TABLE_HOME_BUTTONS, HOME_BUTTONS_COLUMNS);
                createTable(db, TABLE_BUTTONS, BUTTONS_COLUMNS);
                createTable(db, TABLE_NEWS, NEWS_COLUMNS);
                for (String table : STORY_MEDIA_TABLES) {
                    createTable(db, table, STORY_MEDIA_COLUMNS);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static void createTable(SQLiteDatabase db, String table, String[] columns) {
        // Every table gets an autoincrement _id, which the queries order by, and every listed
        // column is TEXT; e.g. LOCATIONS_COLUMNS gives "CREATE TABLE locations (_id INTEGER
        // PRIMARY KEY AUTOINCREMENT, place_id TEXT, name TEXT, zip TEXT, is_gps TEXT)".
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", ").append(column).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    public void open() {
        // Opens the database, creating it on first use; this must run before any read, write or
        // delete here.
        database = helper.getWritableDatabase();
    }

    //Pairs the values with the table's columns in order; values go in as parameters
    private void insert(String table, String[] columns, String... values) {
        ContentValues row = new ContentValues();
        // The loop runs over the columns, so values must have at least as many entries as the
        // array. Fewer entries throw ArrayIndexOutOfBoundsException, and extra entries are
        // ignored.
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        database.insert(table, null, row);
    }

    private void deleteAll(String table) {
        // A null where clause deletes every row of the table.
        database.delete(table, null, null);
    }

    private Cursor query(String table, String selection, String... selectionArgs) {
        // All columns are returned, ordered by _id so rows come back in insertion order; a null
        // selection with no arguments selects every row.
        return database.query(table, null, selection, selectionArgs, null, null, "_id");
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks the column, so
        // the names used here must match the column arrays.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        // SQL NULL becomes "", matching the non-null defaults of the model objects.
        return value == null ? "" : value;
    }

    //Weather

    public void createWeatherCurrents(String... values) {
        // values follow the WX_CURRENTS_COLUMNS order, starting with zip.
        insert(TABLE_WX_CURRENTS, WX_CURRENTS_COLUMNS, values);
    }

    public void createWeatherDaily(String... values) {
        insert(TABLE_WX_DAILY, WX_DAILY_COLUMNS, values);
    }

    public void createWeatherHourly(String... values) {
        insert(TABLE_WX_HOURLY, WX_HOURLY_COLUMNS, values);
    }

    public void deleteAllWeather() {
        // Clears only the currents table; the daily and hourly rows have their own delete methods.
        deleteAll(TABLE_WX_CURRENTS);
    }

    public void deleteAllWeatherDaily() {
        deleteAll(TABLE_WX_DAILY);
    }

    public void deleteAllWeatherHourly() {
        deleteAll(TABLE_WX_HOURLY);
    }

    public List<WXCurrents> getWXCurrents() {
        List<WXCurrents> currents = new ArrayList<>();
        // Only six of the currents columns are copied into each WXCurrents; the rest stay unread
        // in the table.
        try (Cursor cursor = query(TABLE_WX_CURRENTS, null)) {
            while (cursor.moveToNext()) {
                WXCurrents current = new WXCurrents();
                current.set_location(text(cursor, "location"));
                current.set_temperature(text(cursor, "temperature"));
                current.set_temperatureC(text(cursor, "temperature_c"));
                current.set_icon_code(text(cursor, "icon_code"));
                current.set_twenty_four_hour_max(text(cursor, "twenty_four_hour_max"));
                current.set_twenty_four_hour_min(text(cursor, "twenty_four_hour_min"));
                currents.add(current);
            }
        }
        return currents;
    }

    public List<Locations> getAllLocations() {
        List<Locations> locations = new ArrayList<>();
        try (Cursor cursor = query(TABLE_LOCATIONS, null)) {
            while (cursor.moveToNext()) {
                Locations location = new Locations();
                location.setPlaceID(text(cursor, "place_id"));
                location.setName(text(cursor, "name"));
                location.setZip(text(cursor, "zip"));
                // is_gps is text like every column, so it is handed to setIsGPS as stored.
                location.setIsGPS(text(cursor, "is_gps"));
                locations.add(location);
            }
        }
        return locations;
    }

    //Home screen content

    public void createBanner(String cid, String image2x, String module, String link, String type, String startDate,
                             String endDate, String startTime, String endTime, String days) {
        // Arguments go in BANNERS_COLUMNS order, so each camelCase parameter lands in its
        // snake_case column, e.g. startDate in start_date.
        insert(TABLE_BANNERS, BANNERS_COLUMNS, cid, image2x, module, link, type, startDate, endDate, startTime, endTime, days);
    }

    public void deleteAllBanners() {
        deleteAll(TABLE_BANNERS);
    }

    public List<Banner> getAllBanners() {
        List<Banner> banners = new ArrayList<>();
        try (Cursor cursor = query(TABLE_BANNERS, null)) {
            while (cursor.moveToNext()) {
                Banner banner = new Banner();
                banner.setCid(text(cursor, "cid"));
                banner.setImage2x(text(cursor, "image2x"));
                banner.setModule(text(cursor, "module"));
                banner.setLink(text(cursor, "link"));
                banner.setType(text(cursor, "type"));
                banner.setStartDate(text(cursor, "start_date"));
                banner.setEndDate(text(cursor, "end_date"));
                banner.setStartTime(text(cursor, "start_time"));
                banner.setEndTime(text(cursor, "end_time"));
                banner.setDays(text(cursor, "days"));
                banners.add(banner);
            }
        }
        return banners;
    }

    public void createHomeButton(String title, String action, String data, String extra, String image, String adzone) {
        insert(TABLE_HOME_BUTTONS, HOME_BUTTONS_COLUMNS, title, action, data, extra, image, adzone);
    }

    public void deleteAllHomeButtons() {
        deleteAll(TABLE_HOME_BUTTONS);
    }

    /**
     * Fills the fields that all buttons share and returns the same object, so callers can go on to
     * set subtype fields such as a home button's image.
     */
    private static <T extends ButtonSetup> T readButton(Cursor cursor, T button) {
        button.setTitle(text(cursor, "title"));
        button.setAction(text(cursor, "action"));
        button.setData(text(cursor, "data"));
        button.setExtra(text(cursor, "extra"));
        button.setAdZone(text(cursor, "adzone"));
        return button;
    }

    public List<HomeButton> getAllHomeButtons() {
        List<HomeButton> buttons = new ArrayList<>();
        try (Cursor cursor = query(TABLE_HOME_BUTTONS, null)) {
            while (cursor.moveToNext()) {
                HomeButton button = readButton(cursor, new HomeButton());
                // image is read after readButton because only HomeButton has it.
                button.setImage(text(cursor, "image"));
                buttons.add(button);
            }
        }
        return buttons;
    }

    //The ad zone of the home button with this title, "" when there is none
    public String getHomeButtonTitle(String title) {
        // Only the first matching row by _id counts; no match gives "", the same as a stored empty
        // ad zone.
        try (Cursor cursor = query(TABLE_HOME_BUTTONS, "title = ?", title)) {
            return cursor.moveToFirst() ? text(cursor, "adzone") : "";
        }
    }

    public void createButton(String title, String action, String data, String extra, String adzone, String container) {
        insert(TABLE_BUTTONS, BUTTONS_COLUMNS, title, action, data, extra, adzone, container);
    }

    public void deleteAllButtons() {
        deleteAll(TABLE_BUTTONS);
    }

    private List<ButtonSetup> getButtons(String selection, String... selectionArgs) {
        List<ButtonSetup> buttons = new ArrayList<>();
        // selection and selectionArgs go to SQLite as a parameterised where clause, so titles
        // containing quotes need no escaping.
        try (Cursor cursor = query(TABLE_BUTTONS, selection, selectionArgs)) {
            while (cursor.moveToNext()) {
                buttons.add(readButton(cursor, new ButtonSetup()));
            }
        }
        return buttons;
    }

    public List<ButtonSetup> getAllButtons() {
        // A null selection with no arguments returns every button.
        return getButtons(null);
    }

    public List<ButtonSetup> getButtonsFromTitle(String title) {
        return getButtons("title = ?", title);
    }

    public ButtonSetup getSingleButtonFromTitle(String title) {
        List<ButtonSetup> buttons = getButtonsFromTitle(title);
        // No match gives null; when several rows share the title, the first one inserted wins.
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    public ButtonSetup getSingleButtonFromTitleAndContainer(String title, String container) {
        // Both title and container must match exactly; the result is null when no row does.
        List<ButtonSetup> buttons = getButtons("title = ? AND container = ?", title, container);
        return buttons.isEmpty() ? null : buttons.get(0);
    }

    //Headline stories

    public void createNewsArticle(String... values) {
        // values follow the NEWS_COLUMNS order, starting with slug.
        insert(TABLE_NEWS, NEWS_COLUMNS, values);
    }

    public List<NewsArticle> getAllNews() {
        List<NewsArticle> stories = new ArrayList<>();
        try (Cursor cursor = query(TABLE_NEWS, null)) {
            while (cursor.moveToNext()) {
                NewsArticle story = new NewsArticle();
                story.setSlug(text(cursor, "slug"));
                // The headline column becomes the story's title.
                story.setTitle(text(cursor, "headline"));
                story.setUrl(text(cursor, "story_url"));
                story.setDisplayDate(text(cursor, "display_date"));
                story.setSmallImageUrl(text(cursor, "small_image_url"));
                stories.add(story);
            }
        }
        return stories;
    }

    public void deleteAllNewsArticles() {
        deleteAll(TABLE_NEWS);
    }

    public void deleteSlideShows() {
        // Each media delete empties one table by its literal name, and these names must stay equal
        // to the entries of STORY_MEDIA_TABLES.
        deleteAll("slideshows");
    }

    public void deleteVideos() {
        deleteAll("videos");
    }

    public void deleteDocuments() {
        deleteAll("documents");
    }

    public void deleteRelatedStories() {
        deleteAll("related_stories");
    }

    public void deleteLinks() {
        deleteAll("links");
    }

    public void deleteFeatureImages() {
        deleteAll("feature_images");
    }
}
