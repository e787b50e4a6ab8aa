/*
 * Wraps one Favorites response object as an event, with a getter and a toString that prints the
 * wrapped object's own string form.
 */
package kr.pelvomex.k_messenger.event.Chat;

import kr.pelvomex.k_messenger.model.response.Chat.Favorites;

public class FavoritesEvent {
    private Favorites favorites;

    public FavoritesEvent(Favorites favorites) {
        this.favorites = favorites;
    }

    public Favorites getFavorites() {
        return favorites;
    }

    @Override
    public String toString() {
        return "FavoriteEvent{" +
                "favorites=" + favorites +
                '}';
    }
}
