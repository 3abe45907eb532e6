package app.online.mobile.hejo;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * VideoPlayer for the episode GlobalVariables.episodeId. Only the id field of the request differs,
 * so the stream is fetched and played exactly as for a film.
 */
public class SeriesPlayer extends VideoPlayer {

    @Override
    protected String idFormField() throws IOException {
        return URLEncoder.encode("episode_id", "UTF-8") + "=" + URLEncoder.encode(GlobalVariables.episodeId, "UTF-8");
    }
}
