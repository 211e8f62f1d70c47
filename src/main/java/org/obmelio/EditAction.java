/*
 * Performs Find, Paste, Undo or Redo for one editor area, chosen by the ACTION and TARGET strings
 * stored as action values at construction. Find and Paste delegate to the GUI, while Undo and Redo
 * pick the undo manager that matches the target.
 */
package org.obmelio;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

final class EditAction extends AbstractAction
{
   private TFxGUI            gui;

   EditAction(TFxGUI gui, String action, String target)
   {
      this.gui = gui;
      putValue("ACTION", action);
      putValue("TARGET", target);
   }

   @Override
   public final void actionPerformed(ActionEvent ae)
   {
      // Find ignores TARGET and searches the component that fired the event, which must be a
      // JTextComponent for the cast to succeed.
      if (getValue("ACTION").equals("Find"))
      {
         gui.showFindDialog((JTextComponent) ae.getSource());
         return;
      }
      else if (getValue("ACTION").equals("Paste"))
      {
         // A Paste with an unrecognised target falls through to the undo section, where it matches
         // neither Undo nor Redo and does nothing.
         if (getValue("TARGET").equals("Data"))
         {
            gui.pasteText(gui.dataArea);
            return;
         }
         else if (getValue("TARGET").equals("Template"))
         {
            gui.pasteText(gui.templateArea);
            return;
         }
         else if (getValue("TARGET").equals("Snippets"))
         {
            gui.pasteText(gui.sharedArea);
            return;
         }
         else if (getValue("TARGET").equals("Input"))
         {
            gui.pasteText(gui.inputArea);
            return;
         }
      }
      // Input has no undo manager here, so Undo and Redo on it leave um null and do nothing.
      UndoManager um = null;
      if (getValue("TARGET").equals("Data"))
      {
         um = gui.dataUndoManager;
      }
      else if (getValue("TARGET").equals("Template"))
      {
         um = gui.templateUndoManager;
      }
      else if (getValue("TARGET").equals("Snippets"))
      {
         // Snippets keep one manager per snippet, looked up by the currently selected item; a
         // missing entry gives null.
         um = gui.snippetUndoManagers.get(gui.snippetSelector.getSelectedItem());
      }
      if (um != null)
      {
         if (getValue("ACTION").equals("Undo"))
         {
            try
            {
               // If the exception still occurs despite the check, it is printed and the edit
               // history is left as it is.
               if (um.canUndo())
               {
                  um.undo();
               }
            }
            catch (CannotUndoException e)
            {
               e.printStackTrace();
            }
         }
         else if (getValue("ACTION").equals("Redo"))
         {
            try
            {
               if (um.canRedo())
               {
                  um.redo();
               }
            }
            catch (CannotRedoException e)
            {
               e.printStackTrace();
            }
         }
      }
   }
}
