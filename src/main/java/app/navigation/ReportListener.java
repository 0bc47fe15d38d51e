/*
 * Callback that passes a study's RecordBundle to whatever opens its report.
 */
package app.navigation;

import com.brilator.app.persistence.entity.RecordBundle;

public interface ReportListener {

    /**
     * Receives the RecordBundle of the study whose report is to be opened.
     */
    void onOpenReport(RecordBundle bundle);

}
