package com.bellatec.com;

import java.util.ArrayList;
import java.util.List;

/**
 * The URLs a PlaylistFetcher found, in order; empty after an error.
 */
class PlaylistResult
{
    final List<String> urls = new ArrayList<>();
}
