package kr.pelvomex.k_messenger.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can also play an animated GIF file (through android.graphics.Movie), drawn
 * centred and scaled to fit. Without a movie it draws as a plain ImageView.
 */
public class GifMovieView extends ImageView {
    private Movie mMovie;
    /** Uptime at which the movie's time 0 lies; moved on while paused. */
    private long mMovieStart;
    private long mPausedAt;
    private boolean mPaused;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether the file decodes as an animated GIF.
     */
    public boolean isMovie(String path) {
        Movie movie = Movie.decodeFile(path);
        return movie != null && movie.duration() > 0;
    }

    /**
     * Starts playing the GIF file from its first frame.
     */
    public void setMovieResource(String path) {
        mMovie = Movie.decodeFile(path);
        mMovieStart = SystemClock.uptimeMillis();
        mPausedAt = mMovieStart;
        invalidate();
    }

    public void setPaused(boolean paused) {
        if (paused == mPaused) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (paused) {
            mPausedAt = now;
        } else {
            mMovieStart += now - mPausedAt;
        }
        mPaused = paused;
        invalidate();
    }

    public boolean isPaused() {
        return mPaused;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            super.onDraw(canvas);
            return;
        }
        int duration = mMovie.duration();
        long now = mPaused ? mPausedAt : SystemClock.uptimeMillis();
        mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min((float) width / mMovie.width(), (float) height / mMovie.height());
        canvas.save();
        canvas.translate(getPaddingLeft() + (width - mMovie.width() * scale) / 2f,
                getPaddingTop() + (height - mMovie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();

        if (!mPaused) {
            postInvalidateOnAnimation();
        }
    }
}
