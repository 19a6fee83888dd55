/*
 * Hands a view to callbacks keyed by the String stored under one of its tags. It draws on two
 * static collections: a list of one-shot actions and a map from listeners to the tag sets they
 * watch. A view without a String tag is ignored. Matching actions run once and are removed, and
 * then every listener whose set holds the tag is called.
 */
package com.facebook.react.uimanager.n1;

import android.view.View;

import d.f.n.g_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs pending actions and notifies listeners for views whose string tag matches.
 */
public class a_2 {

  /**
   * One-shot actions; each is matched by comparing the String returned by its a() with the view's
   * tag.
   */
  private static final List<b_2> a = new ArrayList<>();
  /**
   * Listeners mapped to the tags they watch; a null set is skipped, not treated as an error.
   */
  private static final Map<a_3, Set<String>> b = new HashMap<>();

  public interface b_2 {
    String a();
    void b(View view);
  }

  public interface a_3 {
    void a(View view, String tag);
  }

  private static String a(View view) {
    Object tag = view.getTag(g_2.h);
    // Any non-String tag, including a missing one, yields null, so b returns without doing
    // anything.
    return (tag instanceof String) ? (String) tag : null;
  }

  public static void b(View view) {
    String tag = a(view);
    if (tag == null) {
      return;
    }

    // Pending actions run once and are then dropped
    Iterator<b_2> iterator = a.iterator();
    while (iterator.hasNext()) {
      b_2 action = iterator.next();
      if (tag.equals(action.a())) {
        action.b(view);
        // Removing through the iterator lets entries be dropped during the loop without a
        // ConcurrentModificationException.
        iterator.remove();
      }
    }

    for (Map.Entry<a_3, Set<String>> entry : b.entrySet()) {
      Set<String> tags = entry.getValue();
      if (tags != null && tags.contains(tag)) {
        entry.getKey().a(view, tag);
      }
    }
  }
}
