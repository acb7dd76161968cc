package hu.sysaro.kassza;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Az alkalmazás-frissítés pluginja: a MainActivity regisztrálja, metódust senki sem hív rajta. */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
}
