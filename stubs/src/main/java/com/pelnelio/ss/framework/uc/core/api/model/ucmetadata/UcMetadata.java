// Stand-in for the host platform: the `metadata` mapping of a .slcc, kept as read.
package com.pelnelio.ss.framework.uc.core.api.model.ucmetadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Keys device {opn}, board {pn, variant, revision}, toolchain {id, variant}, kit {opn, pn, variant, revision}, pin_tool {peripheral}. */
public record UcMetadata(Map<String, Object> raw) implements IUcMetadata {

    public UcMetadata {
        raw = new LinkedHashMap<>(raw);
    }

    @Override
    public Optional<IUcMetaDevice> device() {
        return part("device").map(m -> () -> text(m, "opn"));
    }

    @Override
    public Optional<IUcMetaBoard> board() {
        return part("board").map(m -> new IUcMetaBoard() {
            @Override public String pn() { return text(m, "pn"); }
            @Override public String variant() { return text(m, "variant"); }
            @Override public String revision() { return text(m, "revision"); }
        });
    }

    @Override
    public Optional<IUcMetaToolchain> toolchain() {
        return part("toolchain").map(m -> new IUcMetaToolchain() {
            @Override public Optional<String> id() { return Optional.ofNullable(text(m, "id")); }
            @Override public Optional<String> variant() { return Optional.ofNullable(text(m, "variant")); }
        });
    }

    @Override
    public Optional<IUcMetaKit> kit() {
        return part("kit").map(m -> new IUcMetaKit() {
            @Override public String opn() { return text(m, "opn"); }
            @Override public String pn() { return text(m, "pn"); }
            @Override public String variant() { return text(m, "variant"); }
            @Override public String revision() { return text(m, "revision"); }
        });
    }

    @Override
    public Optional<IUcMetaPintool> pintool() {
        return part("pin_tool").map(m -> () -> m.get("peripheral") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of());
    }

    private Optional<Map<?, ?>> part(String key) {
        return raw.get(key) instanceof Map<?, ?> m ? Optional.of(m) : Optional.empty();
    }

    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return raw.toString();
    }
}
