package com.zenrodor.java.ui.collection.observable;

import com.zenrodor.java.ui.common.utils.eventbus.event.BaseEvent;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;
import com.zenrodor.java.ui.events.ElementChangeEvent;
import com.zenrodor.java.ui.events.ElementChangeEventFilter;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The view-model list tells the views about each change on the view-model bus, at the row the
 * change has in the whole list (the list's offset plus the index), and stays silent while it is
 * deactivated.
 */
class ObservableListTest {

    static final class Row implements Payload {
        @Override
        public Object getPayload() {
            return this;
        }
    }

    public static class Recorder {
        final List<String> changes = new CopyOnWriteArrayList<>();

        @Handler(filters = {@Filter(ElementChangeEventFilter.class)})
        public void onChange(BaseEvent event) {
            ElementChangeEvent<?> change = (ElementChangeEvent<?>) event;
            if ("observable-list-test".equals(change.getEventId())) {
                changes.add(change.getChangeType() + "@" + change.getElementIndex());
            }
        }
    }

    private final Recorder recorder = new Recorder();

    @AfterEach
    void unsubscribe() {
        ViewModelEventBus.getBus().unsubscribe(recorder);
    }

    @Test
    void changesArePublishedAtTheirRowWhileTheListIsActive() throws Exception {
        ViewModelEventBus.getBus().subscribe(recorder);
        ObservableList<Row> list = new ObservableList<>("observable-list-test");
        Row first = new Row(), second = new Row();

        list.append(first, 10);        // row 10
        list.insert(0, second, 10);    // row 10, first moves to index 1
        list.remove(first, 10);        // row 11
        list.deactivate();
        list.append(new Row(), 10);    // not published

        for (int i = 0; i < 250 && recorder.changes.size() < 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(List.of("ADDED@10", "ADDED@10", "REMOVED@11"), recorder.changes.stream().sorted().toList());
        assertEquals(2, list.size());
    }
}
