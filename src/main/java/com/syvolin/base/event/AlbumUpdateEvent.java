package com.syvolin.base.event;

/** A file was added to the album: album screens read it again. */
public class AlbumUpdateEvent {
}
