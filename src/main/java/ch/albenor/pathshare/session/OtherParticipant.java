/*
 * Concrete Participant that keeps all the shared state and supplies only the user_location_marker
 * drawable.
 */
package ch.albenor.pathshare.session;

import ch.albenor.pathshare.R;

public class OtherParticipant extends Participant {
    @Override
    public int getMarkerIcon() {
        return R.drawable.user_location_marker;
    }
}
