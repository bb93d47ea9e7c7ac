/*
 * Request body for a feedback submission; its fields are marked for Gson serialization and sit
 * alongside whatever PostBody adds.
 */
package com.syvolin.babycam.report;

import com.google.gson.annotations.Expose;
import com.syvolin.babycam.util.PostBody;

public class FeedbackBody extends PostBody {
    @Expose
    public String content="";

    @Expose
    public String feedbackType="0";

    @Expose
    public String star="0";

    @Expose
    public String type="1";

    @Expose
    public String version = "";

    @Expose
    public String userId;

    public FeedbackBody() {
    }

    /**
     * Leaves type at its default of "1", since only the other five fields are taken as arguments.
     */
    public FeedbackBody(String content, String feedbackType, String star, String userId, String version) {
        this.content = content;
        this.feedbackType = feedbackType;
        this.star = star;
        this.userId = userId;
        this.version = version;
    }
}
