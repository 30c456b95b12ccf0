package com.valdedex.effects_sdk;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The pack server's manifest: its id and the packs of each type.
 */
class Manifest {
    @Expose protected String id;
    @Expose protected List<Pack> stickerpacks = new ArrayList<>();
    @Expose protected List<Pack> filterpacks = new ArrayList<>();
    @Expose protected List<Pack> borderpacks = new ArrayList<>();
    @Expose protected List<Pack> textpacks = new ArrayList<>();
    @Expose protected List<Pack> drawpacks = new ArrayList<>();
}
