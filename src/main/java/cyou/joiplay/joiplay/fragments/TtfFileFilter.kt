package cyou.joiplay.joiplay.fragments

import java.io.File
import java.util.Locale

// Lets directories through so the chooser can navigate, otherwise only .ttf files
internal object TtfFileFilter : Function1<File, Boolean> {
    override fun invoke(file: File): Boolean {
        // The extension check ignores case, so .TTF and .Ttf also pass.
        return if (file.isDirectory) true else file.extension.lowercase(Locale.getDefault()).contentEquals("ttf")
    }
}
