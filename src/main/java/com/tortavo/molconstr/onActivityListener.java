package com.tortavo.molconstr;

import com.tortavo.molconstr.dialog.AtomFragment;
import com.tortavo.molconstr.dialog.MessageFragment;
import com.tortavo.molconstr.library.LibraryFragment;
import com.tortavo.molconstr.library.SaveFragment;

/**
 * Consolidates multiple interfaces into one
 */
interface onActivityListener extends LibraryFragment.OnLibraryListener, SaveFragment.OnSaveListener,
	AtomFragment.OnAtomListener, MessageFragment.OnMessageListener {
}
