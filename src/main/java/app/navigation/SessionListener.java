package app.navigation;

import com.brilator.app.persistence.entity.RecordBundle;

public interface SessionListener {

    /**
     * Receives the RecordBundle of the session that was selected.
     */
    void onSessionSelected(RecordBundle bundle);

}
