package ru.pelraro.mrgservice;

import java.util.ArrayList;

/** List of MRGS values (maps, strings, numbers) as JSON arrays and file listings hold them. */
public class MRGSList extends ArrayList<Object> {
}
