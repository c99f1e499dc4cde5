/*
 * Resolves tag addresses against a controller's symbol and template maps into LogixTag objects,
 * and lists the names that can be browsed. tag() checks a cache first. On a miss, tag0 strips an
 * optional program prefix and walks the dotted address through symbol and template members. Along
 * the way it builds an EPath in symbolic or logical form, then passes the final type and
 * dimensions to createTag. The maps are only read here, and the attribute map carries per-state
 * data, starting with an empty privilege-violation set.
 */
package com.garvozo.xopc.drivers.logix.browse;

import com.digitalpetri.enip.cip.epath.DataSegment;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garvozo.xopc.drivers.logix.tags.LogixAtomicTag;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;
import com.garvozo.xopc.drivers.logix.util.SymbolTypeUtil;

import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.DefaultAttributeMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogixBrowseState extends DefaultAttributeMap {

    /**
     * Key for a set of strings tied to privilege violations; the constructor installs an empty
     * set, so reading this attribute on any state finds a set.
     */
    public static final AttributeKey<Set<String>> PRIVILEGE_VIOLATIONS =
        AttributeKey.valueOf("privilege_violations");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Resolved tags keyed by the exact address string; an entry is dropped 15 seconds after its
     * last read or write, and different spellings of one tag are cached separately.
     */
    private final Cache<String, LogixTag> tagCache =
        CacheBuilder.newBuilder()
            .expireAfterAccess(15, TimeUnit.SECONDS)
            .build();

    private final Map<String, SymbolInstance> globalSymbols;
    private final Map<String, Map<String, SymbolInstance>> programSymbols;
    private final Map<Integer, TemplateInstance> templates;

    private final LogixBrowseHash browseHash;
    private final TagPathType tagPathType;

    public LogixBrowseState(
        Map<String, SymbolInstance> globalSymbols,
        Map<String, Map<String, SymbolInstance>> programSymbols,
        Map<Integer, TemplateInstance> templates,
        LogixBrowseHash browseHash,
        TagPathType tagPathType
    ) {
        this.globalSymbols = globalSymbols;
        this.programSymbols = programSymbols;
        this.templates = templates;
        this.browseHash = browseHash;
        this.tagPathType = tagPathType;

        // Initialize empty privilege violations set for this state
        Attribute<Set<String>> attr = attr(PRIVILEGE_VIOLATIONS);
        // A concurrent set, so several threads can add to it without an outside lock.
        attr.set(Sets.newConcurrentHashSet());
    }

    /**
     * Only non-null results are cached, so an address that fails to resolve is parsed again on
     * every call; any Throwable becomes Optional.empty().
     */
    public Optional<LogixTag> tag(String address) {
        try {
            LogixTag tag = tagCache.getIfPresent(address);

            if (tag == null) {
                tag = tag0(address);

                if (tag != null) {
                    tagCache.put(address, tag);
                }
            }

            return Optional.ofNullable(tag);
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    public Optional<TemplateInstance> template(int templateId) {
        return Optional.ofNullable(templates.get(templateId));
    }

    /**
     * Copies the key set, so the caller may change the returned list without touching the symbol
     * map.
     */
    public List<String> globalTags() {
        return Lists.newArrayList(globalSymbols.keySet());
    }

    public List<String> programTags(String program) {
        Map<String, SymbolInstance> m = programSymbols.get(program);

        if (m != null) {
            return Lists.newArrayList(m.keySet());
        } else {
            // An unknown program yields an immutable empty list rather than null.
            return Collections.emptyList();
        }
    }

    public List<String> programs() {
        return Lists.newArrayList(programSymbols.keySet());
    }

    /**
     * Example: "Program:Main.Motor[2].Speed" splits at the first dot into program "Program:Main"
     * and address "Motor[2].Speed"; a prefix with no dot makes substring throw. Any exception
     * while resolving, such as a lookup of an unknown program, symbol or template, is logged at
     * trace and turned into null.
     */
    private @Nullable LogixTag tag0(String address) {
        try {
            String program = null;

            if (address.startsWith("Program:")) {
                int firstSeparator = address.indexOf('.');
                program = address.substring(0, firstSeparator);
                address = address.substring(firstSeparator + 1);
            }

            return tag0(program, address);
        } catch (Throwable t) {
            logger.trace("invalid address: {}", address);
            return null;
        }
    }

    @SuppressWarnings("Duplicates")
    private @Nullable LogixTag tag0(@Nullable String program, String address) {
        List<EPathSegment> tagPath = Lists.newArrayList();
        if (program != null) {
            tagPath.add(new DataSegment.AnsiDataSegment(program));
        }

        // One part per level: "Motor[2].Speed" gives "Motor[2]" and "Speed", and nameOnly strips
        // the bracket index before lookups.
        Iterator<String> iterator = Iterators.forArray(address.split("\\."));

        String symbolNext = iterator.next();
        String symbolName = nameOnly(symbolNext);

        SymbolInstance symbol;

        // A missing symbol leaves null here, and the dereference below throws, which tag0 turns
        // into null.
        if (program == null) {
            symbol = globalSymbols.get(symbolName);
        } else {
            symbol = programSymbols.get(program).get(symbolName);
        }

        // SYMBOLIC paths name the symbol; otherwise the symbol is addressed by class id 0x6B and
        // its instance id.
        if (tagPathType == TagPathType.SYMBOLIC) {
            tagPath.add(new DataSegment.AnsiDataSegment(symbolName));
        } else {
            tagPath.add(new LogicalSegment.ClassId(0x6B));
            tagPath.add(new LogicalSegment.InstanceId(symbol.getInstanceId()));
        }

        int[] dimensions = new int[0];

        int symbolType = symbol.getType();
        // Without '[' in the address, an array symbol keeps its full dimensions so the tag lists
        // its elements; with one, each index becomes a MemberId segment, dimensions stay empty and
        // the bits masked by 0x6000 are cleared before the type is used below.
        if (SymbolTypeUtil.isArray(symbolType)) {
            if (address.indexOf('[') == -1) {
                dimensions = getSymbolDimensions(symbol, symbolType);
            } else {
                symbolType &= ~0x6000;
                Integer[] integers = parseDimensions(symbolNext);
                for (int i : integers) {
                    tagPath.add(new LogicalSegment.MemberId(i));
                }
            }
        }

        int memberSymbolType = symbolType;

        int parentType = symbolType;
        // Each further part is matched by exact name against the members of the template for the
        // previous level's type, and parentType carries that type down the chain.
        while (iterator.hasNext()) {
            String next = iterator.next();
            String name = nameOnly(next);

            TemplateInstance template = templates.get(SymbolTypeUtil.templateId(parentType));

            TemplateMember member = null;
            int memberIndex = -1;

            for (int i = 0; i < template.getMembers().size(); i++) {
                TemplateMember m = template.getMembers().get(i);

                if (m.getName().equals(name)) {
                    memberIndex = i;
                    member = m;
                    break;
                }
            }

            // The segment is added before the not-found check, but a missing member returns null
            // and discards the path.
            if (tagPathType == TagPathType.SYMBOLIC) {
                tagPath.add(new DataSegment.AnsiDataSegment(name));
            } else {
                tagPath.add(new LogicalSegment.MemberId(memberIndex));
            }

            if (member == null) {
                return null;
            } else {
                memberSymbolType = member.getSymbolType();

                // An unindexed array member takes one dimension from the member's info word; an
                // indexed one adds MemberId segments, empties the dimensions and clears the bits
                // masked by 0x7000.
                if (SymbolTypeUtil.isArray(memberSymbolType)) {
                    if (next.indexOf('[') == -1) {
                        dimensions = new int[]{member.getInfoWord()};
                    } else {
                        dimensions = new int[0];
                        memberSymbolType &= ~0x7000;

                        Integer[] integers = parseDimensions(next);
                        for (int i : integers) {
                            tagPath.add(new LogicalSegment.MemberId(i));
                        }
                    }
                }
            }

            parentType = memberSymbolType;
        }

        // The tag keeps the full address, program prefix included, and the type of the last part
        // resolved.
        return createTag(
            program,
            program != null ? program + "." + address : address,
            memberSymbolType,
            dimensions,
            new EPath.PaddedEPath(tagPath)
        );
    }

    /**
     * Reads only the first bracket pair: "Grid[1,2]" gives [1, 2]. A space, as in "Grid[1, 2]",
     * makes Integer.valueOf throw, which tag0 turns into null.
     */
    private Integer[] parseDimensions(String symbolNext) {
        int p1 = symbolNext.indexOf('[');
        int p2 = symbolNext.indexOf(']');

        String[] dims = symbolNext.substring(p1 + 1, p2).split(",");

        return Arrays.stream(dims)
            .map(Integer::valueOf)
            .toArray(Integer[]::new);
    }

    /**
     * Atomic types get element names as children when they are arrays and none when scalar. Other
     * types fetch their template by id, and a scalar structure lists one child per member, as
     * "Motor.Speed".
     */
    private LogixTag createTag(String program, String address, int symbolType, int[] dimensions, EPath.PaddedEPath tagPath) {
        if (SymbolTypeUtil.isAtomic(symbolType)) {
            if (dimensions.length == 0) {
                return new LogixAtomicTag(
                    program, address, tagPath,
                    dimensions,
                    Collections.emptyList(),
                    symbolType
                );
            } else {
                return new LogixAtomicTag(
                    program, address, tagPath,
                    dimensions,
                    arrayElements(address, dimensions),
                    symbolType
                );
            }
        } else {
            TemplateInstance template = templates.get(SymbolTypeUtil.templateId(symbolType));

            if (dimensions.length == 0) {
                List<String> children = template.getMembers().stream()
                    .map(m -> address + "." + m.getName())
                    .collect(Collectors.toList());

                return new LogixStructuredTag(
                    program, address, tagPath,
                    dimensions,
                    children,
                    template
                );
            } else {
                return new LogixStructuredTag(
                    program, address, tagPath,
                    dimensions,
                    arrayElements(address, dimensions),
                    template
                );
            }
        }
    }

    private String nameOnly(String s) {
        int i = s.indexOf('[');

        if (i == -1) {
            return s;
        } else {
            return s.substring(0, i);
        }
    }

    /**
     * Names elements in row-major order: prefix "A" with dimensions {2, 3} gives A[0,0], A[0,1], …
     * A[1,2], six names. Four or more dimensions give an empty list.
     */
    private List<String> arrayElements(String prefix, int[] dimensions) {
        List<String> elements = Lists.newArrayList();

        if (dimensions.length == 1) {
            for (int i = 0; i < dimensions[0]; i++) {
                String name = String.format("%s[%s]", prefix, i);
                elements.add(name);
            }
        } else if (dimensions.length == 2) {
            for (int i = 0; i < dimensions[0]; i++) {
                for (int j = 0; j < dimensions[1]; j++) {
                    String name = String.format("%s[%s,%s]", prefix, i, j);
                    elements.add(name);
                }
            }
        } else if (dimensions.length == 3) {
            for (int i = 0; i < dimensions[0]; i++) {
                for (int j = 0; j < dimensions[1]; j++) {
                    for (int k = 0; k < dimensions[2]; k++) {
                        String name = String.format("%s[%s,%s,%s]", prefix, i, j, k);
                        elements.add(name);
                    }
                }
            }
        }

        return elements;
    }

    /**
     * A count of 1 reads D1, and 2 reads D1 and D2; every other count takes the default branch and
     * reads all three sizes.
     */
    private int[] getSymbolDimensions(SymbolInstance symbol, int symbolType) {
        int dimensionCount = SymbolTypeUtil.dimensionCount(symbolType);
        int[] dimensions = new int[dimensionCount];

        switch (dimensionCount) {
            case 1:
                dimensions[0] = symbol.getD1Size();
                break;
            case 2:
                dimensions[0] = symbol.getD1Size();
                dimensions[1] = symbol.getD2Size();
                break;
            default:
                dimensions[0] = symbol.getD1Size();
                dimensions[1] = symbol.getD2Size();
                dimensions[2] = symbol.getD3Size();
                break;
        }
        return dimensions;
    }

    public LogixBrowseHash getBrowseHash() {
        return browseHash;
    }
}
