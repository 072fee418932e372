/*
 * Keeps an undo stack and a redo stack of Action objects, each tagged with an int id. Undoing pops
 * the newest undo, pushes it onto redos and runs its undo; redoing mirrors that, and adding a new
 * action empties the redo stack. Other methods prune the undo stack by id, merge a trailing run of
 * same-id actions into one composite, or clear everything. Each method that changes a list locks
 * that list first.
 */
package com.dalvetec.infinitestudio.sketchbook;

import com.dalvetec.infinitestudio.FileManager;

import java.util.ArrayList;
import java.util.List;

public class ActionManager {

    public final static String UNDO = "UNDO", REDO = "REDO";

    public final int UNDO_CAP = 20;

    public List<Action> undos = new ArrayList<Action>();
    public List<Action> redos = new ArrayList<Action>();
    public int undoId = 0;

    /**
     * The action is moved to redos before its undo runs, so the move has already happened even if
     * undo() throws.
     */
    public synchronized void undo(){
        synchronized (undos) {
            if (!undos.isEmpty()) {
                synchronized (redos) {
                    Action action = undos.remove(undos.size() - 1);
                    redos.add(action);
                    action.undo();
                }
            }
        }
    }

    public synchronized void redo(){
        synchronized (redos) {
            if (!redos.isEmpty()) {
                synchronized (undos) {
                    Action action = redos.remove(redos.size() - 1);
                    undos.add(action);
                    action.redo();
                }
            }
        }
    }

    /**
     * Moves the newest undo to the redo stack like undo() but does not run it, leaving that to the
     * caller; returns null when there is nothing to undo.
     */
    public synchronized Action getUndo(){
        synchronized (undos) {
            Action action = null;
            if (!undos.isEmpty()) {
                synchronized (redos) {
                    action = undos.remove(undos.size() - 1);
                    redos.add(action);
                }
            }
            return action;
        }
    }

    /**
     * Mirror of getUndo: moves the newest redo back to undos without running it, or returns null.
     */
    public synchronized Action getRedo(){
        synchronized (redos) {
            Action action = null;
            if (!redos.isEmpty()) {
                synchronized (undos) {
                    action = redos.remove(redos.size() - 1);
                    undos.add(action);
                }
            }
            return action;
        }
    }

    /**
     * A new action invalidates any redo history, so redos are cleared before the new action
     * becomes the newest undo.
     */
    public synchronized void add(Action action) {
        synchronized (redos) {
            if (!redos.isEmpty()) redos.clear();
        }
        synchronized (undos) {
            undos.add(action);
        }
    }

    /**
     * Empties both stacks and then clears the FileManager cache; initialize() does only this.
     */
    public synchronized void destroy(){
        synchronized (undos) {
            undos.clear();
        }
        synchronized (redos) {
            redos.clear();
        }
        FileManager.clearCache();
    }

    /**
     * Drops every undo whose id is below end, wherever it sits in the stack; ids equal to or above
     * end stay.
     */
    public synchronized void capActions(int end) {
        synchronized (undos) {
            List<Action> toRemove = new ArrayList<Action>();
            for (int x = 0; x < undos.size(); x++) {
                Action action = undos.get(x);
                if (action.id < end) {
                    toRemove.add(action);// removed after the loop so the indices stay valid
                }
            }
            for (Action a : toRemove) {
                undos.remove(a);
            }
        }
    }

    public void initialize(){
        destroy();
    }

    public synchronized boolean redosIsEmpty(){
        synchronized (redos) {
            return redos.isEmpty();
        }
    }

    public synchronized boolean undosIsEmpty(){
        synchronized (undos) {
            return undos.isEmpty();
        }
    }

    /**
     * Merges the newest run of consecutive undos sharing one id into a single Action. Example:
     * [X(3), A(5), B(5), C(5)] becomes [X(3), group] with group holding [A, B, C] oldest first;
     * with fewer than two undos, or when the newest two ids differ, nothing changes.
     */
    public synchronized void compressActions() {
        synchronized (undos) {
            if (undos.size() < 2) return;
            Action newestAction = undos.get(undos.size() - 1);
            Action oldestAction = undos.get(undos.size() - 2);
            List<Action> grouped = new ArrayList<Action>();
            // Members are inserted at index 0 to keep oldest-first order; the loop stops when an
            // id differs or one undo is left.
            while (newestAction.id == oldestAction.id) {
                grouped.add(0, undos.remove(undos.size() - 1));
                newestAction = oldestAction;
                if (undos.size() < 2) break;
                oldestAction = undos.get(undos.size() - 2);
            }
            if (!grouped.isEmpty()) {
                // The run's oldest member is taken here, since the loop only removed the members
                // above it.
                grouped.add(0, undos.remove(undos.size() - 1));
                // The composite gets id 0, so capActions with end above 0, or
                // deleteActionsById(0), also removes it.
                undos.add(new Action(0) {
                    @Override
                    public void redo() {
                        for (Action action : grouped) {
                            action.redo();
                        }
                    }

                    @Override
                    public void undo() {
                        // Redo runs the group oldest first; undo runs it newest first.
                        for (int i = grouped.size() - 1; i >= 0; i--) {
                            grouped.get(i).undo();
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes every undo carrying id, leaving redos untouched.
     */
    public void deleteActionsById(int id){
        synchronized (undos) {
            List<Action> toRemove = new ArrayList<Action>();
            for (Action action : undos) {
                if (action.id == id) {
                    toRemove.add(action);
                }
            }
            for (Action r : toRemove) {
                undos.remove(r);
            }
        }
    }

    /**
     * Returns a new list of the matching undos, oldest first; the stack itself is not changed.
     */
    public List<Action> getUndosById(int id){
        List<Action> actions = new ArrayList<>();
        for(Action action : undos){
            if(action.id == id){
                actions.add(action);
            }
        }
        return actions;
    }

    public List<Action> getRedosById(int id){
        List<Action> actions = new ArrayList<>();
        for(Action action : redos){
            if(action.id == id){
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * An undoable step; id ties steps together for capActions, compressActions and the by-id
     * lookups.
     */
    public static abstract class Action {

        public int id = 0;

        public Action(int id){
            this.id = id;
        }

        public abstract void undo();
        public abstract void redo();
    }

}
