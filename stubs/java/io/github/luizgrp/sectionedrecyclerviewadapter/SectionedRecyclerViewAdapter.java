// Stand-in for luizgrp's SectionedRecyclerViewAdapter library, SectionedRecyclerViewAdapter (not served here): a RecyclerView adapter over keyed sections, each a header (if any) followed by its items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Map<String, Section> sections = new LinkedHashMap<>();
    // Each section gets its own pair of view types, so holders are only reused within a section.
    private final Map<String, Integer> sectionViewTypes = new HashMap<>();
    private int viewTypeCount;

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionViewTypes.put(tag, viewTypeCount);
        viewTypeCount += 2;
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeSection(String tag) {
        sections.remove(tag);
        sectionViewTypes.remove(tag);
    }

    public void removeAllSections() {
        sections.clear();
        sectionViewTypes.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values())
            count += (section.hasHeader() ? 1 : 0) + section.getContentItemsTotal();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int size = (section.hasHeader() ? 1 : 0) + section.getContentItemsTotal();
            if (position < size)
                return sectionViewTypes.get(entry.getKey()) + (section.hasHeader() && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
            position -= size;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int sectionViewType = viewType - viewType % 2;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            if (sectionViewTypes.get(entry.getKey()) != sectionViewType)
                continue;
            Section section = entry.getValue();
            boolean header = viewType % 2 == VIEW_TYPE_HEADER;
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(header ? section.headerResourceId : section.itemResourceId, parent, false);
            return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
        }
        throw new IllegalArgumentException("Invalid view type");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (Section section : sections.values()) {
            int size = (section.hasHeader() ? 1 : 0) + section.getContentItemsTotal();
            if (position < size) {
                if (section.hasHeader())
                    position--;
                if (position >= 0)
                    section.onBindItemViewHolder(holder, position);
                return;
            }
            position -= size;
        }
    }
}
