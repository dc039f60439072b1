/*
 * Wraps the map view built by MapFragment in a FrameLayout subclass that reports each touch to a
 * listener before passing the event on to the map. The framework receives the wrapper from
 * onCreateView, while getView hands back the inner map view. setDragListener works only after
 * onCreateView has run, because dragLayout is null until then.
 */
package ch.albenor.pathshare.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

public class CustomMapFragment extends MapFragment {
    private View mapView;
    private DragLayout dragLayout;

    public void setDragListener(DragLayout.TouchListener listener) {
        dragLayout.setOnDragListener(listener);
    }

    @Override
    public View getView() {
        // Returns the inner map view, not the wrapper that was actually given to the framework as
        // this fragment's view.
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        dragLayout = new DragLayout(getActivity());
        dragLayout.addView(mapView);
        return dragLayout;
    }

    public static class DragLayout extends FrameLayout {
        private TouchListener listener;

        public DragLayout(Context context) {
            super(context);
        }

        // Notifies the listener of every touch on the map before it is dispatched.
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (listener != null) {
                listener.onTouch();
            }
            // The listener is called first and returns nothing, so whether the event is consumed
            // still depends only on the normal dispatch.
            return super.dispatchTouchEvent(ev);
        }

        public void setOnDragListener(TouchListener listener) {
            this.listener = listener;
        }

        public interface TouchListener {
            void onTouch();
        }
    }
}
