// Stand-in for the maker's own constants, which no registry serves: only the logger name used here.
package it.sellatec.vol.utils;

public class Constants {
    public static final String CAPI_LOGGER_NAME = "it.sellatec.capi";
}
