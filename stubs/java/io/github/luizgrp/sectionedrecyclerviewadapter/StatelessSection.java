// Stand-in for luizgrp's SectionedRecyclerViewAdapter library, StatelessSection (not served here): a Section without loading/failed states.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
