package com.syvolin.cloud.newCloud.event;

/**
 * A cloud clip download has started (posted by CloudRecordManager).
 */
public class RecordStartEvent {
}
