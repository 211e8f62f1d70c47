package org.obmelio;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * An undo manager that will merge edits that occur in sequence within one
 * second (unless stopped by an undoable edit that is not the same thing), using
 * a CompoundEdit to link them all into one undoable edit.
 */
final class MergingUndoManager extends UndoManager
{
   /**
    * Collects the edits made since the last commit; each commit replaces it with a fresh one.
    */
   private CompoundEdit      compoundEdit     = new CompoundEdit();
   private UndoableEdit      lastEdit         = null;
   private boolean           keepOpen         = false;
   private boolean           inUndoRedo       = false;
   private long              lastEditTime     = 0;
   private int               pendingEdits     = 0;
   private TFxGUI            gui;

   MergingUndoManager(TFxGUI gui)
   {
      this.gui = gui;
   }

   /**
    * <p>
    * If set 'true', all following edits will be compounded into one.
    * </p>
    * 
    * <p>
    * If 'commit' is true, any currently ongoing compounded edit will be ended
    * immediately.
    * </p>
    */
   public final synchronized void setKeepOpen(boolean keepOpen, boolean commit)
   {
      this.keepOpen = keepOpen;
      if (commit && pendingEdits > 0)
         commitPendingEdits();
   }

   public final synchronized boolean isInUndoRedo()
   {
      return inUndoRedo;
   }

   /**
    * Ends the open group and pushes it onto the history as a single undo step.
    */
   private synchronized void commitPendingEdits()
   {
      compoundEdit.end();
      super.addEdit(compoundEdit);
      compoundEdit = new CompoundEdit();
      lastEdit = null;
      pendingEdits = 0;
   }

   /**
    * <p>
    * Add an edit to an ongoing compound edit.
    * </p>
    * 
    * @return always true
    */
   @Override
   public final synchronized boolean addEdit(UndoableEdit ue)
   {
      long now = System.currentTimeMillis();
      // 0 means no edit since construction or discardAllEdits, so the first edit never counts as a
      // timeout.
      if (lastEditTime == 0)
      {
         lastEditTime = now;
      }
      // A different presentation name, or a gap over 1000 ms, closes the group; keepOpen
      // suppresses both. The gap is timed from the previous edit: edits at 0, 600 and 1500 ms
      // still merge.
      if (!keepOpen && ((lastEdit != null && !lastEdit.getPresentationName().equals(ue.getPresentationName()))
            || (now - lastEditTime) > 1000))
      {
         commitPendingEdits();
      }
      lastEditTime = now;
      compoundEdit.addEdit(ue);
      lastEdit = ue;
      pendingEdits++;
      return true;
   }

   @Override
   public final synchronized boolean canRedo()
   {
      // Commits the open group first, so those edits count as undoable or redoable.
      if (pendingEdits > 0)
      {
         commitPendingEdits();
      }
      return super.canRedo();
   }

   @Override
   public final synchronized boolean canUndo()
   {
      if (pendingEdits > 0)
      {
         commitPendingEdits();
      }
      return super.canUndo();
   }

   @Override
   public final synchronized void discardAllEdits()
   {
      compoundEdit = new CompoundEdit();
      lastEditTime = 0;
      lastEdit = null;
      pendingEdits = 0;
      super.discardAllEdits();
   }

   @Override
   public final synchronized void redo()
   {
      if (pendingEdits > 0)
      {
         commitPendingEdits();
      }
      // Lets callers tell apart edits that come from undo or redo themselves.
      inUndoRedo = true;
      super.redo();
      inUndoRedo = false;
   }

   @Override
   public final synchronized void undo()
   {
      if (pendingEdits > 0)
      {
         commitPendingEdits();
      }
      inUndoRedo = true;
      super.undo();
      inUndoRedo = false;
   }
}
