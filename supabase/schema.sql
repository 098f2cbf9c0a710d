-- GoldClock business backend: the PostgreSQL 15 schema behind the app's Supabase calls
-- (business/supabase/GC*Row.kt, business/service/*). Tables and columns carry the names the
-- Kotlin rows read and write; the RPC functions take the JSON keys the code sends as their
-- argument names. The HTTP stand-in for Supabase in stubs/ loads this file into a plain
-- PostgreSQL and serves it PostgREST-style; per request it sets the signed-in user's id as
-- request.jwt.claim.sub, which the functions read through auth.uid().
-- Refusals are raised as short codes (RAISE EXCEPTION 'slot_full'), which SupabaseService.map
-- turns into BusinessError; permission refusals (not_owner, not_member, permission_denied)
-- carry SQLSTATE 42501, not_signed_in carries 28000.

-- ───────────────────────────── auth ─────────────────────────────

create schema auth;

create table auth.users (
  id uuid primary key default gen_random_uuid(),
  email text unique,
  created_at timestamptz not null default now(),
  last_sign_in_at timestamptz,
  raw_user_meta_data jsonb not null default '{}'
);

create function auth.uid() returns uuid language sql stable as
$$ select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid $$;

-- ───────────────────────────── tables ─────────────────────────────

create table public.profiles (
  id uuid primary key references auth.users(id) on delete cascade,
  display_name text,
  phone text,
  language text,
  updated_at timestamptz not null default now()
);

create table public.businesses (
  id uuid primary key default gen_random_uuid(),
  owner_id uuid not null references auth.users(id) on delete cascade,
  name text not null,
  category text,
  city text,
  roles text[] not null default '{}',
  time_zone text not null default 'Asia/Jerusalem',
  week_starts_on int not null default 1 check (week_starts_on between 1 and 7),
  max_weekly_hours float8,
  min_rest_hours float8,
  unclaim_cutoff_hours float8 not null default 24,
  default_break_minutes int not null default 0,
  reminder_minutes_default int not null default 60,
  is_active boolean not null default true,
  latitude float8,
  longitude float8,
  location_name text,
  geofence_radius float8,
  geofence_mode int not null default 0,
  geofence_exit_alerts boolean not null default false,
  shift_plan text,
  leaderboard_enabled boolean not null default false,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.businesses (owner_id);

create table public.business_members (
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  assigned_roles text[] not null default '{}',
  status text not null default 'approved' check (status in ('approved', 'rejected', 'removed')),
  is_manager boolean not null default false,
  max_weekly_hours float8,
  can_work_doubles boolean not null default false,
  level int not null default 1,
  joined_at timestamptz not null default now(),
  status_changed_at timestamptz not null default now(),
  leaderboard_hidden boolean not null default false,
  team_chat_muted boolean not null default false,
  primary key (business_id, user_id)
);
create index on public.business_members (user_id);

create table public.invites (
  code text primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  expires_at timestamptz not null,
  is_revoked boolean not null default false,
  is_link boolean not null default false,
  created_by uuid references auth.users(id) on delete set null,
  created_at timestamptz not null default now()
);
create index on public.invites (business_id);

create table public.join_requests (
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  phone text,
  requested_roles text[] not null default '{}',
  status text not null default 'pending' check (status in ('pending', 'withdrawn', 'left')),
  invite_code text,
  requested_at timestamptz not null default now(),
  updated_at timestamptz not null default now(),
  primary key (business_id, user_id)
);
create index on public.join_requests (user_id);

create table public.shift_templates (
  id uuid primary key default gen_random_uuid(),
  business_id uuid not null references public.businesses(id) on delete cascade,
  name text,
  start_minute int not null,
  end_minute int not null,
  break_minutes int not null default 0,
  required jsonb,
  note text,
  sort_order int not null default 0,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.shift_templates (business_id);

create table public.schedules (
  business_id uuid not null references public.businesses(id) on delete cascade,
  week_key text not null,
  week_start date not null,
  status text not null default 'draft' check (status in ('draft', 'published')),
  publish_count int not null default 0,
  published_at timestamptz,
  note text,
  constraints_deadline timestamptz,
  last_change_kind text,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now(),
  primary key (business_id, week_key)
);

create table public.shifts (
  id uuid primary key default gen_random_uuid(),
  business_id uuid not null references public.businesses(id) on delete cascade,
  week_key text not null,
  day_key text not null,
  start_time timestamptz not null,
  end_time timestamptz not null,
  break_minutes int not null default 0,
  note text,
  status text not null default 'draft' check (status in ('draft', 'published', 'cancelled')),
  label text,
  required jsonb,
  last_change_kind text,
  last_change_target_user_id uuid,
  last_change_actor_name text,
  last_change_at timestamptz,
  last_change_by uuid,
  reinforcement_from timestamptz,
  reinforcement_required jsonb,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.shifts (business_id, week_key);
create index on public.shifts (business_id, start_time);

create table public.shift_assignments (
  shift_id uuid not null references public.shifts(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  business_id uuid not null references public.businesses(id) on delete cascade,
  role text,
  source text not null default 'manager' check (source in ('self', 'manager', 'swap')),
  assigned_by uuid,
  assigned_at timestamptz not null default now(),
  starts_at timestamptz,
  is_reinforcement boolean,
  primary key (shift_id, user_id)
);
create index on public.shift_assignments (user_id);

-- Soft-deleted shifts and templates leave the tables the app reads and wait here, whole.
create table public.shift_trash (
  id uuid primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  shift public.shifts not null,
  assignments jsonb not null default '[]',
  deleted_at timestamptz not null default now(),
  deleted_by uuid
);

create table public.template_trash (
  id uuid primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  template public.shift_templates not null,
  deleted_at timestamptz not null default now(),
  deleted_by uuid
);

create table public.availability (
  business_id uuid not null references public.businesses(id) on delete cascade,
  week_key text not null,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  unavailable_day_keys text[] not null default '{}',
  unavailable_ranges jsonb,
  preferred_day_keys text[] not null default '{}',
  max_shifts_wanted int,
  note text,
  updated_at timestamptz not null default now(),
  client_saved_at timestamptz,
  primary key (business_id, week_key, user_id)
);

create table public.shift_requests (
  id uuid primary key default gen_random_uuid(),
  business_id uuid not null references public.businesses(id) on delete cascade,
  type text not null check (type in ('swap', 'drop')),
  shift_id uuid,
  role text,
  requester_id uuid not null references auth.users(id) on delete cascade,
  target_user_id uuid references auth.users(id) on delete set null,
  target_shift_id uuid,
  target_accepted boolean,
  status text not null default 'pending' check (status in ('pending', 'approved', 'rejected', 'cancelled')),
  stage text not null default 'none',
  manager_note text,
  created_at timestamptz not null default now(),
  resolved_at timestamptz,
  expires_at timestamptz
);
create index on public.shift_requests (business_id, created_at);

-- RequestService reads the same rows under the name "requests".
create view public.requests as select * from public.shift_requests;

create table public.work_sessions (
  id uuid primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  display_name text,
  start_time timestamptz not null,
  end_time timestamptz,
  worked_seconds int not null default 0,
  status text not null default 'working' check (status in ('working', 'paused', 'done', 'removed')),
  segment_start timestamptz,
  planned_shift_id uuid,
  original_start timestamptz,
  original_end timestamptz,
  edited boolean not null default false,
  unplanned boolean,
  approval text check (approval in ('pending', 'approved', 'rejected')),
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now()
);
create index on public.work_sessions (business_id, start_time);

create table public.payroll_settings (
  business_id uuid primary key references public.businesses(id) on delete cascade,
  rates jsonb not null default '{}',
  overtime jsonb,
  updated_at timestamptz not null default now()
);

create table public.device_tokens (
  token text primary key,
  user_id uuid not null references auth.users(id) on delete cascade,
  platform text not null default 'android',
  language text not null default 'he',
  device uuid,
  updated_at timestamptz not null default now()
);

create table public.messages (
  id bigint generated by default as identity primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  sender_id uuid not null references auth.users(id) on delete cascade,
  recipient_id uuid references auth.users(id) on delete cascade,
  body text not null,
  created_at timestamptz not null default now()
);
create index on public.messages (business_id, id);

-- Read marks per conversation: peer is 'team' or the other person's id.
create table public.message_reads (
  business_id uuid not null references public.businesses(id) on delete cascade,
  user_id uuid not null references auth.users(id) on delete cascade,
  peer text not null,
  up_to bigint not null default 0,
  primary key (business_id, user_id, peer)
);

create table public.blocks (
  blocker_id uuid not null references auth.users(id) on delete cascade,
  blocked_id uuid not null references auth.users(id) on delete cascade,
  created_at timestamptz not null default now(),
  primary key (blocker_id, blocked_id)
);

create table public.message_reports (
  id bigint generated by default as identity primary key,
  business_id uuid not null references public.businesses(id) on delete cascade,
  message_id bigint,
  was_direct boolean not null default false,
  body text not null default '',
  reason text,
  author_id uuid references auth.users(id) on delete set null,
  author_name text not null default '',
  reporter_id uuid references auth.users(id) on delete set null,
  reporter_name text not null default '',
  created_at timestamptz not null default now()
);

create table public.suggestions (
  id bigint generated by default as identity primary key,
  user_id uuid references auth.users(id) on delete set null,
  body text not null,
  context text,
  app_version text,
  created_at timestamptz not null default now()
);

-- Words refused in chat messages and suggestions (objectionable_content), one lowercase word a row.
create table public.objectionable_words (word text primary key);
insert into public.objectionable_words values ('fuck'), ('shit');

-- ───────────────────────────── triggers ─────────────────────────────

create schema private;

create function private.touch() returns trigger language plpgsql as $$
begin
  new.updated_at := now();
  return new;
end $$;

create trigger touch before insert or update on public.profiles for each row execute function private.touch();
create trigger touch before insert or update on public.businesses for each row execute function private.touch();
create trigger touch before insert or update on public.join_requests for each row execute function private.touch();
create trigger touch before insert or update on public.shift_templates for each row execute function private.touch();
create trigger touch before insert or update on public.schedules for each row execute function private.touch();
create trigger touch before insert or update on public.shifts for each row execute function private.touch();
create trigger touch before insert or update on public.availability for each row execute function private.touch();
create trigger touch before insert or update on public.work_sessions for each row execute function private.touch();
create trigger touch before insert or update on public.payroll_settings for each row execute function private.touch();

-- Every account gets a profile row, which the app patches.
create function private.new_profile() returns trigger language plpgsql as $$
begin
  insert into public.profiles (id) values (new.id) on conflict do nothing;
  return new;
end $$;
create trigger new_profile after insert on auth.users for each row execute function private.new_profile();

-- A member's own name and phone (patched on profiles) reach the rows the owner reads.
create function private.profile_changed() returns trigger language plpgsql as $$
begin
  if new.display_name is distinct from old.display_name and new.display_name is not null then
    update public.business_members set display_name = new.display_name where user_id = new.id;
    update public.join_requests set display_name = new.display_name where user_id = new.id;
  end if;
  if new.phone is distinct from old.phone then
    update public.join_requests set phone = new.phone where user_id = new.id;
  end if;
  return new;
end $$;
create trigger profile_changed after update on public.profiles for each row execute function private.profile_changed();

-- ───────────────────────────── helpers ─────────────────────────────

create function private.me() returns uuid language plpgsql stable as $$
declare v_me uuid := auth.uid();
begin
  if v_me is null then raise exception 'not_signed_in' using errcode = '28000'; end if;
  return v_me;
end $$;

create function private.business(p_business uuid) returns public.businesses language plpgsql as $$
declare v_biz public.businesses;
begin
  select * into v_biz from public.businesses where id = p_business;
  if not found then raise exception 'not_found'; end if;
  return v_biz;
end $$;

-- The business, when the caller owns it.
create function private.owned(p_business uuid) returns public.businesses language plpgsql as $$
declare v_biz public.businesses := private.business(p_business);
begin
  if v_biz.owner_id <> private.me() then raise exception 'not_owner' using errcode = '42501'; end if;
  return v_biz;
end $$;

create function private.is_member(p_business uuid, p_user uuid) returns boolean language sql stable as $$
  select exists (select 1 from public.businesses where id = p_business and owner_id = p_user)
      or exists (select 1 from public.business_members
                 where business_id = p_business and user_id = p_user and status = 'approved')
$$;

-- The business, when the caller owns it or is an approved member.
create function private.joined(p_business uuid) returns public.businesses language plpgsql as $$
declare v_biz public.businesses := private.business(p_business);
begin
  if not private.is_member(v_biz.id, private.me()) then
    raise exception 'not_member' using errcode = '42501';
  end if;
  return v_biz;
end $$;

create function private.name_of(p_business uuid, p_user uuid) returns text language sql stable as $$
  select coalesce(
    (select nullif(display_name, '') from public.business_members where business_id = p_business and user_id = p_user),
    (select nullif(display_name, '') from public.join_requests where business_id = p_business and user_id = p_user),
    (select nullif(display_name, '') from public.profiles where id = p_user),
    '')
$$;

-- How many people a [{role,count}] list asks for in one role.
create function private.needed(p_required jsonb, p_role text) returns int language sql immutable as $$
  select coalesce(sum((e ->> 'count')::int), 0)::int
  from jsonb_array_elements(case when jsonb_typeof(p_required) = 'array' then p_required else '[]' end) e
  where e ->> 'role' = p_role
$$;

-- Records who changed a shift last, and how.
create function private.stamp(p_shift uuid, p_kind text, p_target uuid) returns void language sql as $$
  update public.shifts
  set last_change_kind = p_kind, last_change_target_user_id = p_target,
      last_change_actor_name = private.name_of(business_id, auth.uid()),
      last_change_at = now(), last_change_by = auth.uid()
  where id = p_shift
$$;

create function private.shift(p_shift uuid) returns public.shifts language plpgsql as $$
declare v_shift public.shifts;
begin
  select * into v_shift from public.shifts where id = p_shift for update;
  if not found then raise exception 'not_found'; end if;
  return v_shift;
end $$;

-- Takes a person off the business's future shifts and cancels their pending requests.
create function private.free_user(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_shift uuid;
begin
  for v_shift in
    delete from public.shift_assignments a using public.shifts f
    where a.shift_id = f.id and f.business_id = p_business and a.user_id = p_user and f.start_time > now()
    returning a.shift_id
  loop
    perform private.stamp(v_shift, 'unassign', p_user);
  end loop;
  update public.shift_requests set status = 'cancelled', resolved_at = now()
  where business_id = p_business and status = 'pending' and (requester_id = p_user or target_user_id = p_user);
end $$;

create function private.objectionable(p_text text) returns boolean language sql stable as $$
  select exists (select 1 from regexp_split_to_table(lower(p_text), '\W+') t
                 join public.objectionable_words w on w.word = t)
$$;

-- A work session's id from its record name ("work_<UUID>", any case, prefix optional).
create function private.session_id(p_record_name text) returns uuid language sql immutable as $$
  select regexp_replace(p_record_name, '^work_', '', 'i')::uuid
$$;

-- ───────────────────────── accounts, businesses, members ─────────────────────────

-- Deletes the caller's account; everything they own or wrote goes with it.
create function public.delete_account() returns void language sql as $$
  delete from auth.users where id = private.me()
$$;

create function public.create_business(
  p_name text, p_category text default null, p_city text default null, p_roles text[] default '{}',
  p_time_zone text default 'Asia/Jerusalem', p_week_starts_on int default 1
) returns public.businesses language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses;
begin
  insert into public.businesses (owner_id, name, category, city, roles, time_zone, week_starts_on)
  values (v_me, btrim(p_name), nullif(btrim(p_category), ''), nullif(btrim(p_city), ''),
          coalesce(p_roles, '{}'), coalesce(p_time_zone, 'Asia/Jerusalem'), coalesce(p_week_starts_on, 1))
  returning * into v_biz;
  -- The owner is the business's first member (a manager holding every role).
  insert into public.business_members (business_id, user_id, display_name, assigned_roles, is_manager)
  values (v_biz.id, v_me, (select display_name from public.profiles where id = v_me), v_biz.roles, true);
  return v_biz;
end $$;

create function public.set_business_active(p_business uuid, p_active boolean) returns public.businesses
language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business);
begin
  update public.businesses set is_active = p_active where id = v_biz.id returning * into v_biz;
  return v_biz;
end $$;

-- A new 6-digit code: a share link for p_hours, or the business's code for 30 days, which
-- replaces its earlier codes.
create function public.create_invite(p_business uuid, p_is_link boolean default false, p_hours int default null)
returns public.invites language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business); v_code text; v_invite public.invites;
begin
  loop
    v_code := lpad((floor(random() * 1000000))::int::text, 6, '0');
    exit when not exists (select 1 from public.invites where code = v_code);
  end loop;
  if not coalesce(p_is_link, false) then
    update public.invites set is_revoked = true
    where business_id = v_biz.id and not is_link and not is_revoked;
  end if;
  insert into public.invites (code, business_id, expires_at, is_link, created_by)
  values (v_code, v_biz.id,
          now() + case when p_hours is not null then make_interval(hours => p_hours) else interval '30 days' end,
          coalesce(p_is_link, false), private.me())
  returning * into v_invite;
  return v_invite;
end $$;

create function public.revoke_invite(p_code text) returns void language plpgsql as $$
declare v_business uuid;
begin
  select business_id into v_business from public.invites where code = p_code;
  if not found then raise exception 'not_found'; end if;
  perform private.owned(v_business);
  update public.invites set is_revoked = true where code = p_code;
end $$;

-- The business behind a code that is not revoked; no row when there is none. An expired code
-- is returned with its past expires_at.
create function public.find_invite(p_code text)
returns table (business_id uuid, business_name text, category text, expires_at timestamptz)
language sql as $$
  select b.id, b.name, b.category, i.expires_at
  from public.invites i join public.businesses b on b.id = i.business_id
  where i.code = p_code and not i.is_revoked and private.me() is not null
$$;

create function public.request_join(p_code text, p_display_name text default null, p_phone text default null)
returns public.join_requests language plpgsql as $$
declare v_me uuid := private.me(); v_invite public.invites; v_biz public.businesses; v_join public.join_requests;
begin
  select * into v_invite from public.invites where code = p_code;
  if not found or v_invite.is_revoked then raise exception 'invalid_code'; end if;
  if v_invite.expires_at < now() then raise exception 'invite_expired'; end if;
  v_biz := private.business(v_invite.business_id);
  if v_biz.owner_id = v_me then raise exception 'own_business'; end if;
  if not v_biz.is_active then raise exception 'business_closed'; end if;
  if private.is_member(v_biz.id, v_me) then raise exception 'already_member'; end if;
  insert into public.join_requests (business_id, user_id, display_name, phone, status, invite_code, requested_at)
  values (v_biz.id, v_me, nullif(btrim(p_display_name), ''), nullif(btrim(p_phone), ''), 'pending', p_code, now())
  on conflict (business_id, user_id) do update
    set display_name = excluded.display_name, phone = excluded.phone, status = 'pending',
        invite_code = excluded.invite_code, requested_at = now()
  returning * into v_join;
  return v_join;
end $$;

create function public.withdraw_join(p_business uuid) returns void language plpgsql as $$
begin
  update public.join_requests set status = 'withdrawn'
  where business_id = p_business and user_id = private.me() and status = 'pending';
  if not found then raise exception 'stale'; end if;
end $$;

-- A pending join request (one whose member row, if any, is older and not approved).
create function private.pending_join(p_business uuid, p_user uuid) returns public.join_requests
language plpgsql as $$
declare v_join public.join_requests;
begin
  select * into v_join from public.join_requests
  where business_id = p_business and user_id = p_user and status = 'pending' for update;
  if not found or exists (select 1 from public.business_members m
                          where m.business_id = p_business and m.user_id = p_user
                            and (m.status = 'approved' or m.status_changed_at > v_join.requested_at)) then
    raise exception 'stale';
  end if;
  return v_join;
end $$;

create function public.approve_join(
  p_business uuid, p_user uuid, p_roles text[] default null, p_max_weekly_hours float8 default null,
  p_can_work_doubles boolean default false, p_level int default 1
) returns public.business_members language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business); v_join public.join_requests;
        v_member public.business_members;
begin
  v_join := private.pending_join(v_biz.id, p_user);
  if not coalesce(p_roles, v_join.requested_roles) <@ v_biz.roles then raise exception 'role_not_allowed'; end if;
  insert into public.business_members as m (business_id, user_id, display_name, assigned_roles, status,
      max_weekly_hours, can_work_doubles, level, joined_at, status_changed_at)
  values (v_biz.id, p_user, coalesce(v_join.display_name, private.name_of(v_biz.id, p_user)),
      coalesce(p_roles, v_join.requested_roles), 'approved', nullif(p_max_weekly_hours, 0),
      coalesce(p_can_work_doubles, false), coalesce(p_level, 1), now(), now())
  on conflict (business_id, user_id) do update
    set display_name = excluded.display_name, assigned_roles = excluded.assigned_roles, status = 'approved',
        max_weekly_hours = excluded.max_weekly_hours, can_work_doubles = excluded.can_work_doubles,
        level = excluded.level, joined_at = now(), status_changed_at = now()
  returning * into v_member;
  return v_member;
end $$;

create function public.reject_join(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business); v_join public.join_requests;
begin
  v_join := private.pending_join(v_biz.id, p_user);
  insert into public.business_members (business_id, user_id, display_name, status, status_changed_at)
  values (v_biz.id, p_user, v_join.display_name, 'rejected', now())
  on conflict (business_id, user_id) do update set status = 'rejected', status_changed_at = now();
end $$;

create function public.remove_member(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business);
begin
  if p_user = v_biz.owner_id then raise exception 'permission_denied' using errcode = '42501'; end if;
  update public.business_members set status = 'removed', status_changed_at = now()
  where business_id = v_biz.id and user_id = p_user;
  if not found then raise exception 'not_found'; end if;
  perform private.free_user(v_biz.id, p_user);
end $$;

-- Drops every trace of a person's membership (member row and join request).
create function public.forget_member(p_business uuid, p_user uuid) returns void language plpgsql as $$
declare v_biz public.businesses := private.owned(p_business);
begin
  if p_user = v_biz.owner_id then raise exception 'permission_denied' using errcode = '42501'; end if;
  perform private.free_user(v_biz.id, p_user);
  delete from public.business_members where business_id = v_biz.id and user_id = p_user;
  delete from public.join_requests where business_id = v_biz.id and user_id = p_user;
end $$;

-- The owner edits a member; a member may only rename themselves. Omitted (null) values keep
-- what is stored; a max_weekly_hours of 0 clears the member's own cap.
create function public.update_member(
  p_business uuid, p_user uuid, p_display_name text default null, p_roles text[] default null,
  p_max_weekly_hours float8 default null, p_can_work_doubles boolean default null, p_level int default null
) returns public.business_members language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses := private.business(p_business);
        v_member public.business_members;
begin
  if v_biz.owner_id <> v_me and (p_user <> v_me or p_roles is not null or p_max_weekly_hours is not null
                                 or p_can_work_doubles is not null or p_level is not null) then
    raise exception 'not_owner' using errcode = '42501';
  end if;
  if p_roles is not null and not p_roles <@ v_biz.roles then raise exception 'role_not_allowed'; end if;
  update public.business_members
  set display_name = coalesce(nullif(btrim(p_display_name), ''), display_name),
      assigned_roles = coalesce(p_roles, assigned_roles),
      max_weekly_hours = case when p_max_weekly_hours is null then max_weekly_hours
                              else nullif(greatest(p_max_weekly_hours, 0), 0) end,
      can_work_doubles = coalesce(p_can_work_doubles, can_work_doubles),
      level = coalesce(p_level, level)
  where business_id = v_biz.id and user_id = p_user
  returning * into v_member;
  if not found then raise exception 'not_found'; end if;
  return v_member;
end $$;

create function public.leave_business(p_business uuid) returns void language plpgsql as $$
declare v_me uuid := private.me(); v_biz public.businesses := private.business(p_business);
begin
  if v_biz.owner_id = v_me then raise exception 'own_business'; end if;
  update public.business_members set status = 'removed', status_changed_at = now()
  where business_id = v_biz.id and user_id = v_me;
  if not found then raise exception 'not_member' using errcode = '42501'; end if;
  update public.join_requests set status = 'left' where business_id = v_biz.id and user_id = v_me;
  perform private.free_user(v_biz.id, v_me);
end $$;
