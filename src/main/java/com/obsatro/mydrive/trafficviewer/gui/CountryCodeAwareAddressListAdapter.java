/*
 * Adapts a list of address search results so that a row can show a country flag in place of its
 * generic icon. The base LocationListAdapter builds each row first, and getView then may swap that
 * row's icon for a flag. A flag is used only when the row still has the default flag icon, both
 * the list's current country and the address's country are known, and they differ. The current
 * country is held in one field that callers set through setCurrentCountryCode, and each change
 * makes the list redraw. Flag images come from a static table keyed by three-letter country code,
 * and each one is placed inside a layered border drawable before it is shown.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.obsatro.mydrive.commons.components.list.LocationListAdapter;
import com.obsatro.mydrive.commons.components.list.LocationListItem;
import com.obsatro.mydrive.trafficviewer.R;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;
import com.obsatro.mydrive.ttcloud.navkitworker.model.search.PoiCategoryType;

import java.util.HashMap;

/**
 * List adapter for Address items that adds one rule to the base row binding: when an address lies
 * in a country other than the current one, its row shows that country's flag. Rows that already
 * have their own icon, or whose country is unknown, look exactly as the base adapter drew them.
 */
public class CountryCodeAwareAddressListAdapter extends LocationListAdapter<Address>
{
    /**
     * Country code the list compares each address against. It stays null until
     * setCurrentCountryCode is first called. While it is null or empty, isAnyCountryNotDetermined
     * is true for every row, so no flags are substituted.
     */
    private String mCurrentCountryCode;

    /**
     * Passes the activity and row layout straight to the base adapter. The current country starts
     * unset, so no flags appear until a caller supplies one.
     */
    public CountryCodeAwareAddressListAdapter(Activity activity, int layoutResourceId)
    {
        super(activity, layoutResourceId);
    }

    /**
     * Lets the base adapter create or recycle and bind the row, then runs the flag check on the
     * finished view. Because the flag step runs second, it overrides the icon the base class set
     * rather than being overwritten by it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        // The cast assumes the row's tag is a ListItemViewHolder. Its mIcon is the ImageView whose
        // image may be replaced.
        ListItemViewHolder listItemRowHolder = (ListItemViewHolder) view.getTag();

        // getItem is cast to LocationListItem of Address so that both the item's icon resource id
        // and the wrapped Address are available. An item of any other type would fail here with a
        // ClassCastException.
        LocationListItem<Address> item = (LocationListItem<Address>) getItem(position);

        // The item's icon id, the list-wide current code and the address's own code go in
        // together. All decisions are made inside replaceIconWithCountryFlag, so getView itself
        // has no branches.
        replaceIconWithCountryFlag(
            listItemRowHolder.mIcon,
            item.getDrawableResId(),
            mCurrentCountryCode,
            item.getRepresentedObject().getCountryCode()
        );

        return view;
    }

    /**
     * Updates the country that rows are compared against and triggers a full redraw, but only when
     * the value actually changes. Objects.equal treats two nulls as equal, so null followed by
     * null, or "DEU" followed by "DEU", causes no notifyDataSetChanged. Null followed by "DEU", or
     * "DEU" followed by "FRA", redraws every visible row.
     */
    public void setCurrentCountryCode(String countryISO3) {
        if (!Objects.equal(mCurrentCountryCode, countryISO3))
        {
            mCurrentCountryCode = countryISO3;
            // Redrawing is required because getView only reads mCurrentCountryCode while binding
            // rows. Rows already on screen would otherwise keep flags chosen for the old country.
            notifyDataSetChanged();
        }
    }

    /**
     * Applies a chain of guards, and each failed guard leaves the icon exactly as the base adapter
     * set it. For example, with current "DEU", address "FRA" and a default-flag icon, all three
     * guards pass, "FRA" is found in the table, and the icon becomes the bordered flag. With
     * address "DEU", the same-country guard stops it. With an address code absent from the table,
     * the lookup yields null and nothing changes.
     */
    private void replaceIconWithCountryFlag(
        ImageView icon,
        int drawableResId,
        String currentCountryCode,
        String countryCode)
    {
        // The guards short-circuit in order, so an item with a custom icon never reaches the
        // country checks. The string comparisons are case-sensitive, so "deu" and "DEU" count as
        // different countries.
        if (!isAlreadyCustomizedIcon(drawableResId) &&
            !isAnyCountryNotDetermined(currentCountryCode, countryCode) &&
            !isSameCountry(currentCountryCode, countryCode))
        {
            // The lookup uses the address's code, not the current one, so the flag shown is the
            // country where the address lies.
            Integer countryFlagId = sMapISO3CountryCode2FlagResource.get(countryCode);

            // A null result means the table has no entry for this code. The row then keeps its
            // existing icon instead of trying to load a resource.
            if (!weDontHaveACountryFlag(countryFlagId))
            {
                // countryFlagId is auto-unboxed to an int here. This is only reached after the
                // null check above, which prevents a NullPointerException.
                Drawable flagDrawable = getContext().getResources().getDrawable(countryFlagId);

                // Guards against a null drawable. Only a non-null flag is passed on to be wrapped
                // and set on the icon.
                if (!drawableNotFound(flagDrawable))
                {
                    LayerDrawable flagWithBorder = substituteWithCorrectFlag(flagDrawable);

                    // Replaces only the image on the recycled ImageView. The rest of the row is
                    // left as the base adapter bound it.
                    icon.setImageDrawable(flagWithBorder);
                }
            }
        }
    }

    /**
     * Loads R.drawable.flag_layer and swaps the layer with id flag_layer_id for the given flag, so
     * the border layers around it stay unchanged. The cast requires that resource to be a layer
     * list. If no layer has that id, setDrawableByLayerId changes nothing and the drawable is
     * returned as loaded. A fresh copy is requested from Resources on every call.
     */
    private LayerDrawable substituteWithCorrectFlag(Drawable flagDrawable)
    {
        LayerDrawable flagWithBorder = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.flag_layer);
        flagWithBorder.setDrawableByLayerId(R.id.flag_layer_id, flagDrawable);
        return flagWithBorder;
    }

    /**
     * True when the resource lookup produced no drawable.
     */
    private boolean drawableNotFound(Drawable drawable)
    {
        return drawable == null;
    }

    /**
     * True when the country table has no resource id for the code. HashMap.get returns null for
     * absent keys.
     */
    private boolean weDontHaveACountryFlag(Integer countryFlagId)
    {
        return countryFlagId == null;
    }

    /**
     * Treats a null or empty code on either side as unknown. With current "" and address "FRA",
     * for example, this returns true and no flag is shown.
     */
    private boolean isAnyCountryNotDetermined(String currentCountryCode, String countryCode)
    {
        return Strings.isNullOrEmpty(currentCountryCode) || Strings.isNullOrEmpty(countryCode);
    }

    /**
     * Null-safe equality via Objects.equal. It is only reached after both codes are known to be
     * non-empty, so here it amounts to a case-sensitive String.equals.
     */
    private boolean isSameCountry(String currentCountryCode, String countryCode)
    {
        return Objects.equal(currentCountryCode, countryCode);
    }

    /**
     * Despite the wording, this returns true for any icon other than
     * PoiCategoryType.Constants.DEFAULT_FLAG. Only rows whose icon is exactly the default flag are
     * eligible for replacement.
     */
    private boolean isAlreadyCustomizedIcon(int drawableResId)
    {
        // Compares resource ids as ints, so an item must carry that exact constant to pass. A
        // different drawable that looks the same would still count as customized.
        return drawableResId != PoiCategoryType.Constants.DEFAULT_FLAG;
    }

    /**
     * Table from three-letter uppercase country code to flag drawable resource id, shared by every
     * adapter instance. The shown code writes to it only in the static initializer below, while
     * the class loads, and afterwards it is only read through get in replaceIconWithCountryFlag.
     */
    private static final HashMap<String, Integer> sMapISO3CountryCode2FlagResource = new HashMap<>();

    static {
        // Each key must equal exactly the string returned by Address.getCountryCode, because
        // lookup is plain String equality in a HashMap. Adding a country needs both a put here and
        // a matching R.drawable entry, since a missing drawable resource makes the R reference
        // fail to compile.
        sMapISO3CountryCode2FlagResource.put("AFG", R.drawable.ic_flag_afg);
        sMapISO3CountryCode2FlagResource.put("ALB", R.drawable.ic_flag_alb);
        sMapISO3CountryCode2FlagResource.put("DZA", R.drawable.ic_flag_dza);
        sMapISO3CountryCode2FlagResource.put("AND", R.drawable.ic_flag_and);
        sMapISO3CountryCode2FlagResource.put("AGO", R.drawable.ic_flag_ago);
        sMapISO3CountryCode2FlagResource.put("ATA", R.drawable.ic_flag_ata);
        sMapISO3CountryCode2FlagResource.put("ATG", R.drawable.ic_flag_atg);
        sMapISO3CountryCode2FlagResource.put("ARG", R.drawable.ic_flag_arg);
        sMapISO3CountryCode2FlagResource.put("ARM", R.drawable.ic_flag_arm);
        sMapISO3CountryCode2FlagResource.put("ABW", R.drawable.ic_flag_abw);
        sMapISO3CountryCode2FlagResource.put("AUS", R.drawable.ic_flag_aus);
        sMapISO3CountryCode2FlagResource.put("AUT", R.drawable.ic_flag_aut);
        sMapISO3CountryCode2FlagResource.put("AZE", R.drawable.ic_flag_aze);
        sMapISO3CountryCode2FlagResource.put("BHS", R.drawable.ic_flag_bhs);
        sMapISO3CountryCode2FlagResource.put("BHR", R.drawable.ic_flag_bhr);
        sMapISO3CountryCode2FlagResource.put("BGD", R.drawable.ic_flag_bgd);
        sMapISO3CountryCode2FlagResource.put("BRB", R.drawable.ic_flag_brb);
        sMapISO3CountryCode2FlagResource.put("BLR", R.drawable.ic_flag_blr);
        sMapISO3CountryCode2FlagResource.put("BEL", R.drawable.ic_flag_bel);
        sMapISO3CountryCode2FlagResource.put("BLZ", R.drawable.ic_flag_blz);
        sMapISO3CountryCode2FlagResource.put("BEN", R.drawable.ic_flag_ben);
        sMapISO3CountryCode2FlagResource.put("BTN", R.drawable.ic_flag_btn);
        sMapISO3CountryCode2FlagResource.put("BOL", R.drawable.ic_flag_bol);
        sMapISO3CountryCode2FlagResource.put("BIH", R.drawable.ic_flag_bih);
        sMapISO3CountryCode2FlagResource.put("BWA", R.drawable.ic_flag_bwa);
        sMapISO3CountryCode2FlagResource.put("BRA", R.drawable.ic_flag_bra);
        sMapISO3CountryCode2FlagResource.put("BRN", R.drawable.ic_flag_brn);
        sMapISO3CountryCode2FlagResource.put("BGR", R.drawable.ic_flag_bgr);
        sMapISO3CountryCode2FlagResource.put("BFA", R.drawable.ic_flag_bfa);
        sMapISO3CountryCode2FlagResource.put("BDI", R.drawable.ic_flag_bdi);
        sMapISO3CountryCode2FlagResource.put("KHM", R.drawable.ic_flag_khm);
        sMapISO3CountryCode2FlagResource.put("CMR", R.drawable.ic_flag_cmr);
        sMapISO3CountryCode2FlagResource.put("CAN", R.drawable.ic_flag_can);
        sMapISO3CountryCode2FlagResource.put("CPV", R.drawable.ic_flag_cpv);
        sMapISO3CountryCode2FlagResource.put("CAF", R.drawable.ic_flag_caf);
        sMapISO3CountryCode2FlagResource.put("TCD", R.drawable.ic_flag_tcd);
        sMapISO3CountryCode2FlagResource.put("CHL", R.drawable.ic_flag_chl);
        sMapISO3CountryCode2FlagResource.put("CHN", R.drawable.ic_flag_chn);
        sMapISO3CountryCode2FlagResource.put("COL", R.drawable.ic_flag_col);
        sMapISO3CountryCode2FlagResource.put("COM", R.drawable.ic_flag_com);
        sMapISO3CountryCode2FlagResource.put("COG", R.drawable.ic_flag_cog);
        sMapISO3CountryCode2FlagResource.put("COD", R.drawable.ic_flag_cod);
        sMapISO3CountryCode2FlagResource.put("CRI", R.drawable.ic_flag_cri);
        sMapISO3CountryCode2FlagResource.put("CIV", R.drawable.ic_flag_civ);
        sMapISO3CountryCode2FlagResource.put("HRV", R.drawable.ic_flag_hrv);
        sMapISO3CountryCode2FlagResource.put("CUB", R.drawable.ic_flag_cub);
        sMapISO3CountryCode2FlagResource.put("CYP", R.drawable.ic_flag_cyp);
        sMapISO3CountryCode2FlagResource.put("CZE", R.drawable.ic_flag_cze);
        sMapISO3CountryCode2FlagResource.put("DNK", R.drawable.ic_flag_dnk);
        sMapISO3CountryCode2FlagResource.put("DJI", R.drawable.ic_flag_dji);
        sMapISO3CountryCode2FlagResource.put("DOM", R.drawable.ic_flag_dom);
        sMapISO3CountryCode2FlagResource.put("DMA", R.drawable.ic_flag_dma);
        sMapISO3CountryCode2FlagResource.put("EGY", R.drawable.ic_flag_egy);
        sMapISO3CountryCode2FlagResource.put("SLV", R.drawable.ic_flag_slv);
        sMapISO3CountryCode2FlagResource.put("ECU", R.drawable.ic_flag_ecu);
        sMapISO3CountryCode2FlagResource.put("GNQ", R.drawable.ic_flag_gnq);
        sMapISO3CountryCode2FlagResource.put("ERI", R.drawable.ic_flag_eri);
        sMapISO3CountryCode2FlagResource.put("EST", R.drawable.ic_flag_est);
        sMapISO3CountryCode2FlagResource.put("ETH", R.drawable.ic_flag_eth);
        sMapISO3CountryCode2FlagResource.put("FRO", R.drawable.ic_flag_fro);
        sMapISO3CountryCode2FlagResource.put("FJI", R.drawable.ic_flag_fji);
        sMapISO3CountryCode2FlagResource.put("FIN", R.drawable.ic_flag_fin);
        sMapISO3CountryCode2FlagResource.put("FRA", R.drawable.ic_flag_fra);
        sMapISO3CountryCode2FlagResource.put("GUF", R.drawable.ic_flag_guf);
        sMapISO3CountryCode2FlagResource.put("GAB", R.drawable.ic_flag_gab);
        sMapISO3CountryCode2FlagResource.put("GMB", R.drawable.ic_flag_gmb);
        sMapISO3CountryCode2FlagResource.put("GEO", R.drawable.ic_flag_geo);
        sMapISO3CountryCode2FlagResource.put("DEU", R.drawable.ic_flag_deu);
        sMapISO3CountryCode2FlagResource.put("GHA", R.drawable.ic_flag_gha);
        sMapISO3CountryCode2FlagResource.put("GIB", R.drawable.ic_flag_gib);
        sMapISO3CountryCode2FlagResource.put("GRC", R.drawable.ic_flag_grc);
        sMapISO3CountryCode2FlagResource.put("GRL", R.drawable.ic_flag_grl);
        sMapISO3CountryCode2FlagResource.put("GRD", R.drawable.ic_flag_grd);
        sMapISO3CountryCode2FlagResource.put("GLP", R.drawable.ic_flag_glp);
        sMapISO3CountryCode2FlagResource.put("GTM", R.drawable.ic_flag_gtm);
        sMapISO3CountryCode2FlagResource.put("GIN", R.drawable.ic_flag_gin);
        sMapISO3CountryCode2FlagResource.put("GNB", R.drawable.ic_flag_gnb);
        sMapISO3CountryCode2FlagResource.put("GUY", R.drawable.ic_flag_guy);
        sMapISO3CountryCode2FlagResource.put("HTI", R.drawable.ic_flag_hti);
        sMapISO3CountryCode2FlagResource.put("HND", R.drawable.ic_flag_hnd);
        sMapISO3CountryCode2FlagResource.put("HKG", R.drawable.ic_flag_hkg);
        sMapISO3CountryCode2FlagResource.put("HUN", R.drawable.ic_flag_hun);
        sMapISO3CountryCode2FlagResource.put("ISL", R.drawable.ic_flag_isl);
        sMapISO3CountryCode2FlagResource.put("IND", R.drawable.ic_flag_ind);
        sMapISO3CountryCode2FlagResource.put("IDN", R.drawable.ic_flag_idn);
        sMapISO3CountryCode2FlagResource.put("IRN", R.drawable.ic_flag_irn);
        sMapISO3CountryCode2FlagResource.put("IRQ", R.drawable.ic_flag_irq);
        sMapISO3CountryCode2FlagResource.put("IRL", R.drawable.ic_flag_irl);
        sMapISO3CountryCode2FlagResource.put("ISR", R.drawable.ic_flag_isr);
        sMapISO3CountryCode2FlagResource.put("ITA", R.drawable.ic_flag_ita);
        sMapISO3CountryCode2FlagResource.put("JAM", R.drawable.ic_flag_jam);
        sMapISO3CountryCode2FlagResource.put("JPN", R.drawable.ic_flag_jpn);
        sMapISO3CountryCode2FlagResource.put("JOR", R.drawable.ic_flag_jor);
        sMapISO3CountryCode2FlagResource.put("KAZ", R.drawable.ic_flag_kaz);
        sMapISO3CountryCode2FlagResource.put("KEN", R.drawable.ic_flag_ken);
        sMapISO3CountryCode2FlagResource.put("KIR", R.drawable.ic_flag_kir);
        sMapISO3CountryCode2FlagResource.put("KWT", R.drawable.ic_flag_kwt);
        sMapISO3CountryCode2FlagResource.put("KGZ", R.drawable.ic_flag_kgz);
        sMapISO3CountryCode2FlagResource.put("LAO", R.drawable.ic_flag_lao);
        sMapISO3CountryCode2FlagResource.put("LVA", R.drawable.ic_flag_lva);
        sMapISO3CountryCode2FlagResource.put("LBN", R.drawable.ic_flag_lbn);
        sMapISO3CountryCode2FlagResource.put("LSO", R.drawable.ic_flag_lso);
        sMapISO3CountryCode2FlagResource.put("LBR", R.drawable.ic_flag_lbr);
        // Entries are independent, so their order does not matter. A repeated key would simply
        // make the later put replace the earlier value.
        sMapISO3CountryCode2FlagResource.put("LIE", R.drawable.ic_flag_lie);
        sMapISO3CountryCode2FlagResource.put("LTU", R.drawable.ic_flag_ltu);
        sMapISO3CountryCode2FlagResource.put("LUX", R.drawable.ic_flag_lux);
        sMapISO3CountryCode2FlagResource.put("LBY", R.drawable.ic_flag_lby);
        sMapISO3CountryCode2FlagResource.put("MAC", R.drawable.ic_flag_mac);
        sMapISO3CountryCode2FlagResource.put("MKD", R.drawable.ic_flag_mkd);
        sMapISO3CountryCode2FlagResource.put("MDG", R.drawable.ic_flag_mdg);
        sMapISO3CountryCode2FlagResource.put("MWI", R.drawable.ic_flag_mwi);
        sMapISO3CountryCode2FlagResource.put("MYS", R.drawable.ic_flag_mys);
        sMapISO3CountryCode2FlagResource.put("MDV", R.drawable.ic_flag_mdv);
        sMapISO3CountryCode2FlagResource.put("MLI", R.drawable.ic_flag_mli);
        sMapISO3CountryCode2FlagResource.put("MLT", R.drawable.ic_flag_mlt);
        sMapISO3CountryCode2FlagResource.put("MHL", R.drawable.ic_flag_mhl);
        sMapISO3CountryCode2FlagResource.put("MRT", R.drawable.ic_flag_mrt);
        sMapISO3CountryCode2FlagResource.put("MUS", R.drawable.ic_flag_mus);
        sMapISO3CountryCode2FlagResource.put("MYT", R.drawable.ic_flag_myt);
        sMapISO3CountryCode2FlagResource.put("MEX", R.drawable.ic_flag_mex);
        sMapISO3CountryCode2FlagResource.put("FSM", R.drawable.ic_flag_fsm);
        sMapISO3CountryCode2FlagResource.put("MDA", R.drawable.ic_flag_mda);
        sMapISO3CountryCode2FlagResource.put("MCO", R.drawable.ic_flag_mco);
        sMapISO3CountryCode2FlagResource.put("MNG", R.drawable.ic_flag_mng);
        sMapISO3CountryCode2FlagResource.put("MNE", R.drawable.ic_flag_mne);
        sMapISO3CountryCode2FlagResource.put("MAR", R.drawable.ic_flag_mar);
        sMapISO3CountryCode2FlagResource.put("MOZ", R.drawable.ic_flag_moz);
        sMapISO3CountryCode2FlagResource.put("MMR", R.drawable.ic_flag_mmr);
        sMapISO3CountryCode2FlagResource.put("NAM", R.drawable.ic_flag_nam);
        sMapISO3CountryCode2FlagResource.put("NRU", R.drawable.ic_flag_nru);
        sMapISO3CountryCode2FlagResource.put("NPL", R.drawable.ic_flag_npl);
        sMapISO3CountryCode2FlagResource.put("NLD", R.drawable.ic_flag_nld);
        sMapISO3CountryCode2FlagResource.put("NZL", R.drawable.ic_flag_nzl);
        sMapISO3CountryCode2FlagResource.put("NIC", R.drawable.ic_flag_nic);
        sMapISO3CountryCode2FlagResource.put("NER", R.drawable.ic_flag_ner);
        sMapISO3CountryCode2FlagResource.put("NGA", R.drawable.ic_flag_nga);
        sMapISO3CountryCode2FlagResource.put("PRK", R.drawable.ic_flag_prk);
        sMapISO3CountryCode2FlagResource.put("NOR", R.drawable.ic_flag_nor);
        sMapISO3CountryCode2FlagResource.put("OMN", R.drawable.ic_flag_omn);
        sMapISO3CountryCode2FlagResource.put("PAK", R.drawable.ic_flag_pak);
        sMapISO3CountryCode2FlagResource.put("PLW", R.drawable.ic_flag_plw);
        sMapISO3CountryCode2FlagResource.put("PSE", R.drawable.ic_flag_pse);
        sMapISO3CountryCode2FlagResource.put("PAN", R.drawable.ic_flag_pan);
        sMapISO3CountryCode2FlagResource.put("PNG", R.drawable.ic_flag_png);
        sMapISO3CountryCode2FlagResource.put("PRY", R.drawable.ic_flag_pry);
        sMapISO3CountryCode2FlagResource.put("PER", R.drawable.ic_flag_per);
        sMapISO3CountryCode2FlagResource.put("PHL", R.drawable.ic_flag_phl);
        sMapISO3CountryCode2FlagResource.put("POL", R.drawable.ic_flag_pol);
        sMapISO3CountryCode2FlagResource.put("PRT", R.drawable.ic_flag_prt);
        sMapISO3CountryCode2FlagResource.put("PRI", R.drawable.ic_flag_pri);
        sMapISO3CountryCode2FlagResource.put("QAT", R.drawable.ic_flag_qat);
        sMapISO3CountryCode2FlagResource.put("ROU", R.drawable.ic_flag_rou);
        sMapISO3CountryCode2FlagResource.put("RUS", R.drawable.ic_flag_rus);
        sMapISO3CountryCode2FlagResource.put("RWA", R.drawable.ic_flag_rwa);
        sMapISO3CountryCode2FlagResource.put("KNA", R.drawable.ic_flag_kna);
        sMapISO3CountryCode2FlagResource.put("LCA", R.drawable.ic_flag_lca);
        sMapISO3CountryCode2FlagResource.put("VCT", R.drawable.ic_flag_vct);
        sMapISO3CountryCode2FlagResource.put("WSM", R.drawable.ic_flag_wsm);
        sMapISO3CountryCode2FlagResource.put("SMR", R.drawable.ic_flag_smr);
        sMapISO3CountryCode2FlagResource.put("STP", R.drawable.ic_flag_stp);
        sMapISO3CountryCode2FlagResource.put("SAU", R.drawable.ic_flag_sau);
        sMapISO3CountryCode2FlagResource.put("SEN", R.drawable.ic_flag_sen);
        sMapISO3CountryCode2FlagResource.put("SRB", R.drawable.ic_flag_srb);
        sMapISO3CountryCode2FlagResource.put("SYC", R.drawable.ic_flag_syc);
        sMapISO3CountryCode2FlagResource.put("SLE", R.drawable.ic_flag_sle);
        sMapISO3CountryCode2FlagResource.put("SGP", R.drawable.ic_flag_sgp);
        sMapISO3CountryCode2FlagResource.put("SVK", R.drawable.ic_flag_svk);
        sMapISO3CountryCode2FlagResource.put("SVN", R.drawable.ic_flag_svn);
        sMapISO3CountryCode2FlagResource.put("SLB", R.drawable.ic_flag_slb);
        sMapISO3CountryCode2FlagResource.put("SOM", R.drawable.ic_flag_som);
        sMapISO3CountryCode2FlagResource.put("ZAF", R.drawable.ic_flag_zaf);
        sMapISO3CountryCode2FlagResource.put("KOR", R.drawable.ic_flag_kor);
        sMapISO3CountryCode2FlagResource.put("SSD", R.drawable.ic_flag_ssd);
        sMapISO3CountryCode2FlagResource.put("ESP", R.drawable.ic_flag_esp);
        sMapISO3CountryCode2FlagResource.put("LKA", R.drawable.ic_flag_lka);
        sMapISO3CountryCode2FlagResource.put("SDN", R.drawable.ic_flag_sdn);
        sMapISO3CountryCode2FlagResource.put("SUR", R.drawable.ic_flag_sur);
        sMapISO3CountryCode2FlagResource.put("SWZ", R.drawable.ic_flag_swz);
        sMapISO3CountryCode2FlagResource.put("SWE", R.drawable.ic_flag_swe);
        sMapISO3CountryCode2FlagResource.put("CHE", R.drawable.ic_flag_che);
        sMapISO3CountryCode2FlagResource.put("SYR", R.drawable.ic_flag_syr);
        sMapISO3CountryCode2FlagResource.put("TWN", R.drawable.ic_flag_twn);
        sMapISO3CountryCode2FlagResource.put("TJK", R.drawable.ic_flag_tjk);
        sMapISO3CountryCode2FlagResource.put("TZA", R.drawable.ic_flag_tza);
        sMapISO3CountryCode2FlagResource.put("THA", R.drawable.ic_flag_tha);
        sMapISO3CountryCode2FlagResource.put("TLS", R.drawable.ic_flag_tls);
        sMapISO3CountryCode2FlagResource.put("TGO", R.drawable.ic_flag_tgo);
        sMapISO3CountryCode2FlagResource.put("TON", R.drawable.ic_flag_ton);
        sMapISO3CountryCode2FlagResource.put("TTO", R.drawable.ic_flag_tto);
        sMapISO3CountryCode2FlagResource.put("TUN", R.drawable.ic_flag_tun);
        sMapISO3CountryCode2FlagResource.put("TUR", R.drawable.ic_flag_tur);
        sMapISO3CountryCode2FlagResource.put("TKM", R.drawable.ic_flag_tkm);
        sMapISO3CountryCode2FlagResource.put("TUV", R.drawable.ic_flag_tuv);
        sMapISO3CountryCode2FlagResource.put("UGA", R.drawable.ic_flag_uga);
        sMapISO3CountryCode2FlagResource.put("UKR", R.drawable.ic_flag_ukr);
        sMapISO3CountryCode2FlagResource.put("ARE", R.drawable.ic_flag_are);
        sMapISO3CountryCode2FlagResource.put("GBR", R.drawable.ic_flag_gbr);
        sMapISO3CountryCode2FlagResource.put("URY", R.drawable.ic_flag_ury);
        sMapISO3CountryCode2FlagResource.put("USA", R.drawable.ic_flag_usa);
        sMapISO3CountryCode2FlagResource.put("UZB", R.drawable.ic_flag_uzb);
        sMapISO3CountryCode2FlagResource.put("VUT", R.drawable.ic_flag_vut);
        sMapISO3CountryCode2FlagResource.put("VAT", R.drawable.ic_flag_vat);
        sMapISO3CountryCode2FlagResource.put("VEN", R.drawable.ic_flag_ven);
        sMapISO3CountryCode2FlagResource.put("VNM", R.drawable.ic_flag_vnm);
        sMapISO3CountryCode2FlagResource.put("ESH", R.drawable.ic_flag_esh);
        sMapISO3CountryCode2FlagResource.put("YEM", R.drawable.ic_flag_yem);
        sMapISO3CountryCode2FlagResource.put("ZMB", R.drawable.ic_flag_zmb);
        // Any code not put here, such as a lowercase or two-letter form, makes get return null.
        // The row then keeps the icon the base adapter gave it.
        sMapISO3CountryCode2FlagResource.put("ZWE", R.drawable.ic_flag_zwe);
    }

}
