package hu.sysaro.kassza;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** A beépített nyomtató pluginja: a MainActivity regisztrálja, metódust senki sem hív rajta. */
@CapacitorPlugin(name = "LKBuiltinPrinter")
public class LKBuiltinPrinterPlugin extends Plugin {
}
