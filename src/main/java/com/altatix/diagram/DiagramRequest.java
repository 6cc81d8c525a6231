package com.altatix.diagram;

/** What is asked to be drawn: the diagram's kind. */
public record DiagramRequest(String kind) {
}
