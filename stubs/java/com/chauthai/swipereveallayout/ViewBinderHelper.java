// Stand-in for com.chauthai.swipereveallayout.ViewBinderHelper (no registry serves it): keeps each row's open
// state by the id its SwipeRevealLayout is bound to; with setOpenOnlyOne(true) a row that opens closes the others.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private final Map<String, Boolean> states = new HashMap<>();
    private final Set<SwipeRevealLayout> layouts = new HashSet<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, String id) {
        layout.setOpen(Boolean.TRUE.equals(states.get(id)), false);
        layout.id = id;
        layout.helper = this;
        layouts.add(layout);
    }

    void stateChanged(SwipeRevealLayout layout, boolean open) {
        if (open && openOnlyOne) {
            states.clear();
            for (SwipeRevealLayout other : layouts) {
                if (other != layout) {
                    other.setOpen(false, true);
                }
            }
        }
        states.put(layout.id, open);
    }
}
