package com.altatix.diagram;

import java.util.List;

/** A laid-out diagram to draw: its kind, its format version, its nodes and the edges between them. */
public record DiagramScene(String kind, int version, List<Node> nodes, List<Edge> edges) {

  /** One node, named by its id. */
  public record Node(String id) {
  }

  /** One edge from one node id to another. */
  public record Edge(String id, String from, String to) {
  }
}
