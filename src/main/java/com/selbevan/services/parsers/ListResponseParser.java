package com.selbevan.services.parsers;

import com.google.gson.JsonElement;
import com.selbevan.data.ParsableResponse;

import java.util.ArrayList;
import java.util.function.Supplier;

/**
 * Reads the items listed in "result", each into a new data object
 **/
public class ListResponseParser<T extends ParsableResponse> extends ResponseParser<ArrayList<T>> {

    private final Supplier<T> factory;
    private final ArrayList<T> items = new ArrayList<>();

    protected ListResponseParser(Supplier<T> factory) {
        this.factory = factory;
    }

    @Override
    public void parse(String body) {
        for (JsonElement element : readResult(body).getAsJsonArray()) {
            T item = factory.get();
            item.parse(element.toString());
            items.add(item);
        }
    }

    public ArrayList<T> getItems() {
        return items;
    }
}
